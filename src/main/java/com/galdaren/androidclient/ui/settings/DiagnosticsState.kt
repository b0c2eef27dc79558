/*
 * Holds Compose-observable state for the advanced diagnostics section and fills it through
 * controller RPCs. load reads with mac_settings.get, and change sends mac_settings.update only
 * while canChange allows it; both go through send. After an update, the returned operation_id is
 * remembered while the server reports busy. Later loads compare it to decide whether that
 * operation's outcome is known. Failures clear the snapshot and store a message key in error.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text
import java.util.concurrent.CancellationException
import org.json.JSONObject

class DiagnosticsState(private val controller: ClientController) {
    var snapshot by mutableStateOf<JSONObject?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var outcomeUnknown by mutableStateOf(false)
        private set
    private var pendingOperation: String? = null
    /**
     * A null snapshot, an unloaded one, or one the server marks busy all block changes.
     */
    val canChange get() = !busy && snapshot?.optBoolean("loaded") == true && snapshot?.optBoolean("busy") == false
    /**
     * 1000 ms while the snapshot says busy, otherwise 5000 ms, including when there is no
     * snapshot.
     */
    val pollDelayMillis get() = if (snapshot?.optBoolean("busy") == true) 1_000L else 5_000L

    suspend fun load() = send("get")
    suspend fun change(operation: String, enabled: Boolean? = null) {
        if (canChange) send(operation, enabled)
    }

    private suspend fun send(operation: String, enabled: Boolean? = null) {
        // Overlapping calls are dropped, not queued.
        if (busy) return
        busy = true
        val loading = operation == "get"
        // Only updates reset the outcome flags, so a poll cannot erase an unknown outcome.
        if (!loading) {
            error = null
            outcomeUnknown = false
            pendingOperation = null
        }
        try {
            val body = obj("operation" to "diagnostics.$operation", "section" to "advanced_diagnostics")
            enabled?.let { body.put("enabled", it) }
            val method = if (loading) "mac_settings.get" else "mac_settings.update"
            val response = controller.rpc(method, body)
            if (!response.optBoolean("ok")) throw DiagnosticsRejected(response.text("error").ifBlank { "shared.diagnostics.operation_failed" })
            val diagnostics = response.child("diagnostics")
            // Anything other than schema version 1 with a known phase counts as a failed request.
            if (diagnostics.optInt("version") != 1 || diagnostics.text("phase") !in setOf("idle", "updating", "clearing", "waiting", "running", "completed", "failed")) throw IllegalArgumentException("shared.diagnostics.operation_failed")
            if (loading) {
                val operationId = pendingOperation
                if (operationId != null) {
                    // A different id on the server means the pending operation's result cannot be
                    // confirmed.
                    outcomeUnknown = diagnostics.text("operation_id") != operationId
                    if (!outcomeUnknown && !diagnostics.optBoolean("busy")) pendingOperation = null
                }
            } else {
                val operationId = diagnostics.text("operation_id")
                if (operationId.isEmpty()) throw IllegalArgumentException("shared.diagnostics.operation_failed")
                // The id is kept only while the server is still running the operation.
                pendingOperation = operationId.takeIf { diagnostics.optBoolean("busy") }
            }
            snapshot = diagnostics
            // While the outcome is unknown, the earlier message stays visible.
            if (!outcomeUnknown) error = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            snapshot = null
            this.error = error.localizedMessage ?: "shared.diagnostics.operation_failed"
            // A server rejection means nothing changed. Network or validation failures may have
            // applied the update, so the outcome is unknown.
            if (!loading) outcomeUnknown = error !is DiagnosticsRejected
        } finally {
            busy = false
        }
    }
}
