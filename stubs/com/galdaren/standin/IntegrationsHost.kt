// Stand-in for the desktop host's phone pairing, Home Assistant, passwords and cards, and backup settings (test
// sources only), on top of MacSettingsHost, whose mac_integrations.get/update/action it hands everything else to.
// Its data is in host-data.json's "mac_integrations" under the keys the screens read ("remote", "home_assistant",
// "secure_credentials", "backup"); home_assistant.save is its own method, and pairing sends the Home Assistant token
// with operation home_assistant.update, then tests it (action home_assistant.test). Saved secrets go to "secrets" as
// "<kind>|<id>|<field>", as the screens ask for them back; "pending_entities" are what a refresh of the Home
// Assistant entities finds. Section "mcp" read with capabilitiesOnly answers the MCP settings capability.
package com.galdaren.standin

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class IntegrationsHost(private val desktop: HostDesktop, inner: Map<String, (JSONObject) -> JSONObject>) {
    private val get = inner.getValue("mac_integrations.get")
    private val update = inner.getValue("mac_integrations.update")
    private val action = inner.getValue("mac_integrations.action")

    private fun part(key: String) = desktop.data.getJSONObject("mac_integrations").getJSONObject(key)
    private fun secrets() = desktop.data.optJSONObject("secrets") ?: JSONObject().also { desktop.data.put("secrets", it) }
    private fun home() = part("home_assistant")
    private fun result(message: String) = JSONObject().put("succeeded", true).put("message", message)
    private fun JSONArray.without(item: JSONObject) = remove(objects().indexOf(item))

    /** Tests the Home Assistant connection: it is configured once an address and a token are saved. */
    private fun homeTest(): JSONObject {
        home().put("configured", home().optString("base_url").isNotBlank() && home().optBoolean("token_saved"))
        return result(if (home().optBoolean("configured")) "Connected to Home Assistant at ${home().getString("base_url")}" else "An access key is missing")
    }

    // The entity list's last filters: switching an entity or refreshing answers with the list as filtered.
    private var filter = JSONObject()

    /** The entities matching the screen's search (name or id), domain and hidden filters, with the counts. */
    private fun entities(p: JSONObject): JSONObject {
        filter = p
        val all = home().getJSONArray("entities").objects()
        val query = p.optString("home_assistant_query").trim(); val domain = p.optString("home_assistant_domain").trim()
        val shown = all.filter { entity ->
            (query.isEmpty() || listOf("entity_id", "display_name").any { entity.optString(it).contains(query, true) }) &&
                (domain.isEmpty() || entity.getString("entity_id").startsWith("$domain.")) && (p.optBoolean("home_assistant_include_hidden") || !entity.optBoolean("hidden"))
        }
        return JSONObject().put("home_assistant", JSONObject(home().toString()).put("entities", JSONArray(shown.map { JSONObject(it.toString()) }))
            .put("entity_count", all.size).put("enabled_count", all.count { it.optBoolean("read_enabled") }))
    }

    private fun integrationsUpdate(p: JSONObject): JSONObject {
        when (p.getString("operation")) {
            "home_assistant.entity.update" -> home().getJSONArray("entities").objects().first { it.getString("entity_id") == p.getString("entity_id") }.let { entity ->
                listOf("read_enabled", "control_enabled").filter(p::has).forEach { entity.put(it, p.getBoolean(it)) }
                return entities(filter)
            }
            // The token is kept apart, as the page asks for it back.
            "home_assistant.update" -> p.remove("token")?.let { secrets().put("home_assistant_token||", it); home().put("token_saved", true) }
            // A card's or password's secret fields are kept apart; empty ones keep what is saved.
            "secure_credential.upsert" -> {
                val id = p.optString("id").ifEmpty { UUID.randomUUID().toString() }.also { p.put("id", it) }
                mapOf("password" to "password", "card_number" to "number", "card_expiry" to "expiry", "card_cvc" to "cvc").forEach { (key, field) ->
                    p.remove(key)?.toString()?.takeIf { it.isNotEmpty() }?.let { secrets().put("secure_credential|$id|$field", it) }
                }
            }
        }
        return update(p)
    }

    private fun integrationsAction(p: JSONObject): JSONObject {
        var actionResult: JSONObject? = null
        val backup = part("backup"); val items = backup.getJSONArray("items")
        fun item() = items.objects().first { it.getString("path") == p.getString("path") }
        fun create(kind: String = "") = "Galdaren ${Instant.now().toString().take(19).replace(':', '-')}$kind.galdarenbackup".also { name ->
            val created = JSONObject().put("name", name).put("path", "/Users/robin/Library/Galdaren/Backups/$name")
            items.put(created); backup.put("count", items.length()).put("latest", created)
        }
        when (p.getString("action")) {
            "ios_pairing.start" -> part("remote").put("ios_pairing_session", JSONObject().put("code", "%06d".format((0..999_999).random()))
                .put("pairing_url", "galdaren://pair/v2#${UUID.randomUUID()}").put("expires_at", Instant.now().plusSeconds(600).toString()))
            "ios_device.revoke" -> part("remote").getJSONArray("ios_devices").let { devices -> devices.without(devices.objects().first { it.getInt("id") == p.getInt("id") }) }
            "home_assistant.test" -> actionResult = homeTest()
            "home_assistant.refresh_entities" -> {
                home().optJSONArray("pending_entities")?.let { found -> found.objects().forEach { home().getJSONArray("entities").put(it) } }
                home().remove("pending_entities"); return entities(filter)
            }
            "backup.create" -> actionResult = result("Backup created: ${create()}")
            "backup.verify_latest" -> actionResult = result("${backup.getJSONObject("latest").getString("name")}: backup verified")
            "backup.verify" -> actionResult = result("${item().getString("name")}: backup verified")
            "backup.restore" -> actionResult = item().getString("name").let { name -> create(" safety"); result("Restored $name; a safety backup was made first") }
        }
        return action(p).also { reply -> actionResult?.let { reply.put("action_result", it) } }
    }

    val handlers: Map<String, (JSONObject) -> JSONObject> = mapOf(
        "mac_integrations.get" to { p ->
            when (p.optString("section")) {
                "home_assistant_entities" -> entities(p)
                "mcp" -> JSONObject().put("capability", "mcp_remote_settings_v1").put("liveSnapshots", true)
                else -> get(p)
            }
        },
        "mac_integrations.update" to ::integrationsUpdate,
        "mac_integrations.action" to ::integrationsAction,
        // Saving tests the connection: the host then says it is configured.
        "home_assistant.save" to { p ->
            home().put("base_url", p.getString("base_url"))
            val tested = homeTest()
            JSONObject().put("home_assistant", JSONObject(home().toString())).put("action_result", tested)
        },
    )
}
