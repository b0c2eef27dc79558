/*
 * Approves the request through the controller by its id, storing any failure's message in error
 * and clearing pending in every case.
 */
package com.galdaren.androidclient.ui

import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.model.ApprovalRequest
import com.galdaren.androidclient.repository.ClientController
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun approveTask(controller: ClientController, approval: ApprovalRequest, error: MutableState<String?>, pending: MutableState<Boolean>) {
    try {
        controller.approveUntilTaskEnd(approval.id)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates rather than being caught below and shown as an
        // error.
        throw e
    } catch (e: Exception) {
        error.value = e.localizedMessage
    } finally {
        pending.value = false
    }
}
