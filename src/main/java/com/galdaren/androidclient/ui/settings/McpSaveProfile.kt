/*
 * Saves an MCP profile from the editor's mutable fields. It builds a version-1 save request that
 * keeps the draft apart from the secrets, sends it through McpState and reloads. It then blanks
 * the secret fields. Because it runs as a suspend function of McpState, callers invoke it from a
 * coroutine, and new profiles navigate to their route afterwards.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text
import org.json.JSONArray
import org.json.JSONObject

internal class McpSaveProfile(
    private val profile: JSONObject?,
    private val newId: String,
    private val isNew: Boolean,
    private val onNavigate: (String) -> Unit,
    private val name: MutableState<String>,
    private val endpoint: MutableState<String>,
    private val auth: MutableState<String>,
    private val clientId: MutableState<String>,
    private val clientAuth: MutableState<String>,
    private val headers: MutableState<List<McpHeaderDraft>>,
    private val bearer: MutableState<String>,
    private val clientSecret: MutableState<String>,
) : suspend (McpState) -> Unit {
    override suspend fun invoke(
        state: McpState,
    ) {
        // newId is used only when profile is null or yields no id.
        val id = profile?.text("id") ?: newId
        val draft = obj(
            "name" to name.value.trim(),
            "endpoint" to endpoint.value.trim(),
            "authenticationMode" to auth.value,
            "oauthClientID" to clientId.value,
            "oauthClientAuthentication" to clientAuth.value,
            "customHeaders" to JSONArray(headers.value.map { obj("id" to it.id, "name" to it.name) })
        )
        val secrets = JSONObject().apply {
            // Empty secrets are left out rather than sent as empty strings. Headers with empty
            // values are likewise dropped from customHeaderValues, which is keyed by header id.
            if (bearer.value.isNotEmpty()) {
				put("bearerToken", bearer.value)
			}
            if (clientSecret.value.isNotEmpty()) {
				put("oauthClientSecret", clientSecret.value)
			}
            put("customHeaderValues", JSONObject(
                headers.value.filter { it.value.isNotEmpty() }.associate { it.id to it.value }
            ))
        }
        val request = obj(
            "version" to 1,
            "operation" to "save",
            "profileID" to id,
            "profile" to draft,
            "secrets" to secrets
        )
        // A revision is attached only when it is non-blank, so a new profile (profile is null)
        // sends none.
        profile?.text("revision")?.takeIf { it.isNotBlank() }?.let { request.put("revision", it) }
        state.request(request)
        state.reload()
        // Clear the entered secret values once the save request has been sent.
        bearer.value = ""
        clientSecret.value = ""
        headers.value = headers.value.map { it.copy(value = "") }
        if (isNew) {
			onNavigate("settings/integrations/mcp/$newId")
		}
    }
}
