package com.galdaren.androidclient.ui

import com.galdaren.androidclient.repository.ClientController

internal suspend fun disconnectAndClearDrafts(
    controller: ClientController,
    preferences: ClientPreferences,
    onError: (String?) -> Unit,
) {
    // If disconnect throws, clearDrafts is skipped; the message may be null.
    try {
        controller.disconnect()
        preferences.clearDrafts()
    } catch (throwable: Exception) {
        onError(throwable.localizedMessage)
    }
}
