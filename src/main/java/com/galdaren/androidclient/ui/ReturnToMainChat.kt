package com.galdaren.androidclient.ui

import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.repository.ClientController

@Suppress("SwallowedException", "TooGenericExceptionCaught")
internal suspend fun returnToMainChat(
    controller: ClientController,
    error: MutableState<String?>,
) {
    // Any failure is shown through the error state instead of reaching the caller.
    runCatching {
        controller.selectProject(null)
    }.onFailure { exception ->
        error.value = exception.localizedMessage
    }
}
