/*
 * Holds the MCP settings screen's Compose state and exchanges requests with the host over
 * controller RPC. UI actions go through run, which launches one coroutine at a time on scope and
 * records any failure in error. Each action sends an operation through request, which checks sizes
 * and the response, then replaces profiles with any snapshot returned. detailId marks the open
 * profile and is the default target for reload and permission writes.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID
import org.json.JSONObject

internal class McpState(
    val controller: ClientController,
    val scope: CoroutineScope,
) {
    /**
     * Replaced wholesale by request whenever a response carries a snapshot, so a single-profile
     * snapshot narrows it to that profile.
     */
    var profiles by mutableStateOf(listOf<JSONObject>())
    var loaded by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var operationState by mutableStateOf("")
    var testJob: Job? = null
    /**
     * Matched case-insensitively in writePermissions; when null, reload fetches every profile.
     */
    var detailId: String? = null

    suspend fun request(payload: JSONObject): JSONObject {
        // Limits count the UTF-8 byte length of the JSON text: a request may be at most 65,536
        // bytes and a response at most 368,640 (360 × 1024).
        require(payload.toString().toByteArray().size <= 65_536) { "mcp_request_too_large" }
        val response = controller.rpc("mac_integrations.mcp", payload)
        require(response.toString().toByteArray().size <= 360 * 1024)
        // A response without ok true throws with its errorCode, or operation_failed when that is
        // blank, and run then shows it as error.
        if (!response.optBoolean("ok")) require(false) { text(response, "errorCode").ifBlank { "operation_failed" } }
        response.optJSONObject("snapshot")?.let { snapshot ->
            require(text(snapshot, "capability") == "mcp_remote_settings_v1")
            val loaded = objects(snapshot, "profiles")
            // A snapshot for a single profile may only contain that profile.
            if (text(payload, "operation") == "snapshot" && payload.has("profileID")) {
                // Example: asking for profileID abc accepts an empty snapshot or one holding a
                // single profile with id ABC, but rejects a snapshot of two profiles.
                require(loaded.size <= 1 && loaded.all { text(it, "id").equals(text(payload, "profileID"), true) })
            }
            profiles = loaded
        }
        return response
    }

    suspend fun reload(profileId: String? = detailId) {
        val capabilities = controller.rpc(
            "mac_integrations.get",
            obj("section" to "mcp", "capabilitiesOnly" to true),
        )
        // Fails with mcp_remote_settings_unavailable before any snapshot is requested unless the
        // host reports the expected capability and liveSnapshots.
        require(
            text(capabilities, "capability") == "mcp_remote_settings_v1" &&
                capabilities.optBoolean("liveSnapshots"),
        ) { "mcp_remote_settings_unavailable" }
        request(obj("version" to 1, "operation" to "snapshot").apply {
            profileId?.let { put("profileID", it) }
        })
        loaded = true
    }

    fun run(block: suspend McpState.() -> Unit) {
        // A call made while another is running is dropped without notice, not queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // loaded goes back to false on any failure or cancellation; cancellation is
                // rethrown so the coroutine still ends as cancelled.
                loaded = false
                throw error
            } catch (error: Exception) {
                loaded = false
                this@McpState.error = error.message ?: "operation_failed"
            } finally {
                busy = false
            }
        }
    }

    // Logs the profile out of its server: the host drops the connection and any OAuth grant.
    fun disconnect(profile: JSONObject) = run { request(operation("disconnect", profile)); reload() }

    // The connection form's save (McpSaveProfile): removed headers are left out, so the host drops
    // them, and headers not saved yet get their id here. Permission edits made beside it follow.
    fun save(name: String, endpoint: String, auth: String, clientId: String, clientAuth: String, bearer: String, clientSecret: String, headers: List<McpHeaderDraft>, profile: JSONObject?, isNew: Boolean, newId: String, onNavigate: (String) -> Unit, permissions: Pair<String, Map<String, String>>? = null) =
        run { McpSaveProfile(profile, newId, isNew, onNavigate, mutableStateOf(name), mutableStateOf(endpoint), mutableStateOf(auth), mutableStateOf(clientId), mutableStateOf(clientAuth),
            mutableStateOf(headers.filterNot { it.removed }.map { if (it.original.isBlank()) it.copy(id = UUID.randomUUID().toString()) else it }), mutableStateOf(bearer), mutableStateOf(clientSecret))(this)
            permissions?.let { (mode, tools) -> writePermissions(mode, tools) } }

    // Sends the open profile's permission mode and per-tool permissions, then reloads it.
    fun savePermissions(mode: String, permissions: Map<String, String>) = run { writePermissions(mode, permissions) }

    private suspend fun writePermissions(mode: String, permissions: Map<String, String>) {
        // Throws if detailId matches no loaded profile; run turns that into error.
        val profile = profiles.first { text(it, "id").equals(detailId, true) }
        request(operation("permissions", profile).put("permissionMode", mode).put("toolPermissions", JSONObject(permissions)))
        reload()
    }

    fun operation(type: String, profile: JSONObject) = obj(
        "version" to 1,
        "operation" to type,
        "profileID" to text(profile, "id"),
        "revision" to text(profile, "revision"),
    )
}
