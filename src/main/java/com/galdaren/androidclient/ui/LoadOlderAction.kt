package com.galdaren.androidclient.ui

import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.repository.ClientController
import kotlin.coroutines.cancellation.CancellationException

class LoadOlderAction(
    private val controller: ClientController,
    private val session: String?,
    private val errorState: MutableState<String?>,
) {
    suspend fun loadOlder() {
        // A failure is written to the shared error delegate instead of propagating to the caller; a
        // cancellation propagates.
        runCatching {
            controller.loadOlder(session)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            errorState.value = error.localizedMessage
        }
    }
}
