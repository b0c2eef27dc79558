/*
 * Runs JSON RPC calls for a Compose screen through ClientController one at a time, and exposes the
 * latest reply, a busy flag and an error message as observable state. The call method starts a
 * coroutine that handles its request and then any read queued meanwhile. A revision counter lets a
 * newer read make an older read's reply stale. Calls that are not reads are refused while busy.
 * rememberRpc keeps one instance per controller.
 */
package com.galdaren.androidclient.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.galdaren.androidclient.repository.ClientController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RpcScreenState(
    private val controller: ClientController,
    private val scope: CoroutineScope
) {
    /**
     * Snapshot of one call; revision is the read counter at creation, used to test whether a read
     * is still the newest.
     */
    private data class Request(
        val method: String,
        val payload: JSONObject,
        val merge: Boolean,
        val done: (JSONObject) -> Unit,
        val read: Boolean,
        val revision: Long
    )

    companion object {
        /**
         * Methods listed here are treated as reads: they may be queued while busy, and a newer one
         * replaces an older queued one.
         */
        private val readMethods = setOf(
            "personal_assistant.get", "scheduled_tasks.list", "scheduled_task_runs.list",
            "memory.list", "browser.get", "browser.screenshot", "terminal.list", "terminal.read",
            "assistant_database.list", "assistant_database.rows", "files.list", "usage.summary.get",
            "mac_settings.get", "mac_integrations.get", "ai_model.get", "ai_accounts.get", "user_location.get"
        )
    }

    var data by mutableStateOf(JSONObject())
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    val loading get() = busy
    /**
     * The "result" object of the last reply (where list replies carry their page; a merged reply
     * replaces it), or null while none has arrived.
     */
    val result: JSONObject? get() = data.optJSONObject("result")
    /**
     * Holds at most one queued read, which the running loop picks up after its current request.
     */
    private var pendingRead: Request? = null
    private var readRevision = 0L

    fun call(
        method: String,
        payload: JSONObject = JSONObject(),
        merge: Boolean = false,
        done: (JSONObject) -> Unit = {}
    ): Boolean {
        val read = method in readMethods
        // While any request is in flight, non-read calls are rejected rather than queued.
        // Reads coalesce: only the newest pending read runs.
        if (busy && !read) return false
        // The copy is made through the string form, so later edits by the caller cannot change a
        // queued request.
        val copiedPayload = JSONObject(payload.toString())
        // Example: a read while idle gets revision 1, and a second read during it gets 2 and is
        // queued. When reply 1 arrives, 1 is not 2, so it is not stored.
        if (read) readRevision += 1
        val request = Request(method, copiedPayload, merge, done, read, readRevision)
        if (busy) {
            pendingRead = request
            return true
        }
        busy = true
        error = null
        scope.launch {
            try {
                var next: Request? = request
                while (next != null) {
                    val item = next
                    try {
                        val response = controller.rpc(item.method, item.payload)
                        // Only an explicit "ok": false fails; replies without "ok" count as
                        // success.
                        if (response.has("ok") && !response.optBoolean("ok", true)) {
                            throw IllegalStateException(response.optString("error", "Request failed"))
                        }
                        // These memory edits need "ok": true in the reply; a missing "ok" also
                        // fails here.
                        if (item.method == "memory.document.update" && (
                                item.payload.has("item_action") ||
                                    item.payload.has("period_id") ||
                                    item.payload.has("timeline_operation")
                                ) && !response.optBoolean("ok")
                        ) throw IllegalStateException("Update the paired server before editing memory items")
                        if (!item.read || item.revision == readRevision) {
                            // Merge copies the current data and overwrites top-level keys:
                            // {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
                            data = if (item.merge) {
                                JSONObject(data.toString()).apply {
                                    val keys = response.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()
                                        put(key, response.get(key))
                                    }
                                }
                            } else response
                            item.done(response)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failure only records a message; the loop still goes on to any queued
                        // read.
                        if (!item.read || item.revision == readRevision) error = e.localizedMessage ?: "Request failed"
                    }
                    next = pendingRead
                    pendingRead = null
                }
            } finally {
                // Reset even on cancellation, so a later call can start.
                pendingRead = null
                busy = false
            }
        }
        return true
    }

    /** Sends a change with the archived filter that is shown, so the reply lists the same items. */
    fun sendUpdate(archived: State<Boolean>, method: String, payload: JSONObject) = call(method, payload.put("include_archived", archived.value))
}

/**
 * Keyed on controller, so a new controller gets fresh state; calls run in the composition's scope
 * and are cancelled when it leaves.
 */
@Composable
fun rememberRpc(controller: ClientController): RpcScreenState {
    val scope = rememberCoroutineScope()
    return remember(controller) { RpcScreenState(controller, scope) }
}
