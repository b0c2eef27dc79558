package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class SettingsState(val controller: ClientController, private val scope: CoroutineScope) {
    var data by mutableStateOf(JSONObject()); private set
    var busy by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set
    var notice by mutableStateOf(""); private set
    var loaded by mutableStateOf(false); internal set
    var confirmation by mutableStateOf<PendingSettingsAction?>(null)
    var pageTitle by mutableStateOf<String?>(null)
    val subpages: SnapshotStateList<Pair<String, String>> = mutableStateListOf<Pair<String, String>>()
    val subpage: String? get() = subpages.lastOrNull()?.first
    /**
     * subpages is a stack whose top id is subpage. Navigation is ignored while a request runs.
     */
    fun openSubpage(id: String, title: String) { if (!busy) subpages += id to title }
    fun closeSubpage() { if (subpages.isNotEmpty()) subpages.removeAt(subpages.lastIndex) }

    // Fails on a rejected call or a failed action result; otherwise merges the response into the settings data.
    suspend fun request(method: String, payload: JSONObject = JSONObject()): JSONObject {
        val response = controller.rpc(method, payload)
        // A response without "ok" counts as success. The message falls back to error_code, then a
        // fixed text.
        if (response.has("ok") && !response.optBoolean("ok")) throw IllegalArgumentException(response.text("error").ifEmpty { response.text("error_code").ifEmpty { "Request failed" } })
        val actionResult = response.optJSONObject("action_result")
        if (actionResult?.has("succeeded") == true && !actionResult.optBoolean("succeeded")) throw IllegalArgumentException(actionResult?.text("message") ?: "Request failed")
        data = mergeSettings(data, response)
        notice = actionResult?.text("message") ?: response.child("last_action").text("message")
        return response
    }

    /**
     * Records the failure in error and returns null instead of throwing. It leaves busy unchanged.
     */
    suspend fun optionalRequest(method: String, payload: JSONObject = JSONObject()): JSONObject? =
        try { request(method, payload) } catch (error: CancellationException) { throw error } catch (error: Exception) { this.error = error.localizedMessage ?: "Request failed"; null }

    fun run(block: suspend SettingsState.() -> Unit) {
        // Only one block runs at a time. A call made while busy is dropped, not queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // Cancellation is rethrown so that a cancelled scope is not shown as an error. busy is
            // cleared in finally on every outcome, and loaded is set only when the block
            // completes.
            try { block(); loaded = true } catch (error: CancellationException) { throw error } catch (error: Exception) { this@SettingsState.error = error.localizedMessage ?: "Request failed" } finally { busy = false }
        }
    }

    fun setting(key: String, value: Any, section: String) = run { request("mac_settings.update", obj(key to value, "response_section" to settingsResponseSection(key, section))) }
    fun update(operation: String, section: String, values: JSONObject = JSONObject(), done: () -> Unit = {}) = run {
        // Parsing a copy keeps the put calls from changing the caller's values object.
        request("mac_integrations.update", JSONObject(values.toString()).put("operation", operation).put("response_section", section)); done()
    }
    fun action(action: String, section: String, values: JSONObject = JSONObject()) = run {
        request("mac_integrations.action", JSONObject(values.toString()).put("action", action).put("response_section", section))
    }
    fun confirm(title: String, detail: String, action: () -> Unit) { confirmation = PendingSettingsAction(title, detail, action) }
}
