/*
 * Disconnects the client, then clears stored drafts, reporting any ordinary exception's message
 * through onError while letting coroutine cancellation propagate.
 */
package com.galdaren.androidclient.ui

import com.galdaren.androidclient.repository.ClientController
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun disconnectAndClearDrafts(
    controller: ClientController,
    preferences: ClientPreferences,
    onError: (String?) -> Unit,
) {
    try {
        controller.disconnect()
        // Reached only if disconnect returns normally, so drafts are kept when disconnecting
        // throws.
        preferences.clearDrafts()
    } catch (cancelled: CancellationException) {
        // Rethrowing keeps cancellation from being reported as an error.
        throw cancelled
    } catch (throwable: Exception) {
        onError(throwable.localizedMessage)
    }
}
