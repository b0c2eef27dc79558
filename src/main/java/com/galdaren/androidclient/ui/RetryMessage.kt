/*
 * Asks the controller to retry the message by its id, storing any failure's message in error;
 * pending is reset on success or failure.
 */
package com.galdaren.androidclient.ui

import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.model.ChatMessage
import com.galdaren.androidclient.repository.ClientController

internal suspend fun retryMessage(controller: ClientController, message: ChatMessage, error: MutableState<String?>, pending: MutableState<Boolean>) {
    try {
        controller.retry(message.id)
    } catch (e: Exception) {
        error.value = e.localizedMessage
    } finally {
        pending.value = false
    }
}
