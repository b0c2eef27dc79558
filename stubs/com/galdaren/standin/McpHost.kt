// Stand-in for the desktop host's MCP server profiles (test sources only): mac_integrations.mcp {version: 1,
// operation, ...}; a reply says "ok": true, or false with an "errorCode" when it is refused. Its data is
// host-data.json's "mcp": the profiles as the screens read them, the tools a connection finds ("available_tools")
// and the connection tests ("operations", by operation id).
// Secrets go to "secrets" as "mcp|<profile id>|<bearer, client_secret or header id>". Both screens' words are taken
// (auth modes none, static_bearer or bearer, oauth, customHeaders; permissions allow, approve or ask, deny or block).
// A test of an OAuth profile plays the browser's part: it delivers the authorisation callback to the loopback
// redirect address itself.
package com.galdaren.standin

import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class McpHost(private val desktop: HostDesktop) {
    private val mcp get() = desktop.data.getJSONObject("mcp")
    private fun profiles() = mcp.getJSONArray("profiles")
    private fun profile(p: JSONObject) = profiles().objects().first { it.getString("id").equals(p.getString("profileID"), true) }
    private fun operations() = mcp.optJSONObject("operations") ?: JSONObject().also { mcp.put("operations", it) }
    private fun secrets() = desktop.data.optJSONObject("secrets") ?: JSONObject().also { desktop.data.put("secrets", it) }
    private val ok get() = JSONObject().put("ok", true)
    private fun refuse(code: String) = JSONObject().put("ok", false).put("errorCode", code)

    private fun save(p: JSONObject): JSONObject {
        val draft = p.getJSONObject("profile")
        if (runCatching { URI(draft.getString("endpoint")).scheme }.getOrNull() != "https") return refuse("invalid_endpoint")
        val id = p.getString("profileID")
        val profile = profiles().objects().firstOrNull { it.getString("id").equals(id, true) } ?: JSONObject().put("id", id).put("revision", "0").put("enabled", true)
            .put("connectionState", "disconnected").put("permissionMode", "approveChanges").put("modernPermissionMode", true).put("toolPermissions", JSONObject())
            .put("tools", JSONArray()).also { profiles().put(it) }
        val secrets = p.getJSONObject("secrets")
        secrets.optString("bearerToken").takeIf { it.isNotEmpty() }?.let { secrets().put("mcp|$id|bearer", it); draft.put("hasStoredBearerToken", true) }
        secrets.optString("oauthClientSecret").takeIf { it.isNotEmpty() }?.let { secrets().put("mcp|$id|client_secret", it); draft.put("hasStoredClientSecret", true) }
        secrets.getJSONObject("customHeaderValues").let { values -> values.keys().forEach { secrets().put("mcp|$id|$it", values.getString(it)) } }
        listOf("hasStoredBearerToken", "hasStoredClientSecret").filter { !draft.has(it) }.forEach { draft.put(it, profile.optJSONObject("draft")?.optBoolean(it) ?: false) }
        profile.put("draft", draft).put("revision", (profile.getString("revision").toInt() + 1).toString())
            .put("hasBearerToken", draft.getBoolean("hasStoredBearerToken")).put("hasOAuthClientSecret", draft.getBoolean("hasStoredClientSecret"))
        return ok
    }

    /** Starts a connection test: OAuth profiles first go through the authorisation page, the others connect. */
    private fun test(p: JSONObject): JSONObject {
        val profile = profile(p); val id = UUID.randomUUID().toString()
        val operation = JSONObject().put("operationID", id).put("profileID", profile.getString("id"))
        operations().put(id, operation)
        if (profile.getJSONObject("draft").optString("authenticationMode") != "oauth") return step(operation.put("state", "connecting").put("polls", 2))
        val state = UUID.randomUUID().toString(); val redirect = p.getString("redirectURI")
        operation.put("state", "authorization").put("attemptID", UUID.randomUUID().toString()).put("oauthState", state)
            .put("authorizationURL", "https://auth.mcp.example/authorize?response_type=code&state=$state&redirect_uri=${URLEncoder.encode(redirect, "UTF-8")}")
        // The browser: once the user has signed in, the authorisation server sends it back to the redirect address.
        thread(isDaemon = true) {
            val callback = URI("$redirect?code=standin-code&state=$state")
            runCatching { Socket(callback.host, callback.port).use { it.getOutputStream().write("GET ${callback.rawPath}?${callback.rawQuery} HTTP/1.1\r\nHost: ${callback.host}\r\n\r\n".toByteArray()); it.getInputStream().read() } }
        }
        return step(operation)
    }

    /** The operation as the screen reads it; a finished connection gives the profile its tools. */
    private fun step(operation: JSONObject): JSONObject {
        if (operation.getString("state") == "connecting" && operation.getInt("polls") <= 0) {
            operation.put("state", "completed")
            profiles().objects().first { it.getString("id") == operation.getString("profileID") }.let { profile ->
                profile.put("connectionState", "connected")
                if (profile.getJSONArray("tools").length() == 0) profile.put("tools", JSONArray(mcp.getJSONArray("available_tools").toString()))
                if (profile.getJSONObject("draft").optString("authenticationMode") == "oauth") profile.put("hasOAuthToken", true)
            }
        }
        return JSONObject(operation.toString()).put("ok", true)
    }

    private fun operation(p: JSONObject): JSONObject = when (p.getString("operation")) {
        "snapshot" -> ok.put("snapshot", JSONObject().put("capability", "mcp_remote_settings_v1")
            .put("profiles", JSONArray(profiles().objects().filter { !p.has("profileID") || it.getString("id").equals(p.getString("profileID"), true) })))
        "save" -> save(p)
        "permissions" -> { profile(p).put("permissionMode", p.getString("permissionMode")).put("toolPermissions", p.getJSONObject("toolPermissions")); ok }
        "enable" -> { profile(p).put("enabled", p.getBoolean("enabled")).also { if (!p.getBoolean("enabled")) it.put("connectionState", "disconnected") }; ok }
        "disconnect" -> { profile(p).put("connectionState", "disconnected").put("hasOAuthToken", false); ok }
        "delete" -> { profiles().remove(profiles().objects().indexOf(profile(p))); ok }
        "test" -> test(p)
        "callback" -> operations().getJSONObject(p.getString("operationID")).let { operation ->
            val query = URI(p.getString("callbackURL")).query
            // The callback's code is never checked or exchanged for a token: a matching attempt
            // and state alone connect the profile, whereas an OAuth authorisation-code flow
            // redeems the code at the server's token endpoint.
            if (p.getString("attemptID") != operation.getString("attemptID") || "state=${operation.getString("oauthState")}" !in query) refuse("oauth_state_mismatch")
            else step(operation.put("state", "connecting").put("polls", 1))
        }
        "status" -> operations().getJSONObject(p.getString("operationID")).let { step(it.put("polls", it.optInt("polls") - 1)) }
        "cancel" -> step(operations().getJSONObject(p.getString("operationID")).put("state", "cancelled"))
        else -> refuse("unsupported_operation")
    }

    val handlers: Map<String, (JSONObject) -> JSONObject> = mapOf("mac_integrations.mcp" to ::operation)
}
