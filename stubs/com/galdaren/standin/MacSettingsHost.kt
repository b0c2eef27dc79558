// Stand-in for the desktop host's Mac settings (test sources only): answers what the settings screens send,
// mac_settings.get/update, mac_integrations.get/update/action, settings.secret.get, account.get/sign_in/sign_out
// and skills.list/update/archive. Its data is in host-data.json: "mac_settings" and "mac_integrations" keep each
// section under the key the screen reads it from (see sectionKey), a write is stored where the screen reads it
// back, and "secrets" keeps saved secret values by "kind|id|field" (the data only says "<field>_saved").
package com.galdaren.standin

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The key a section is read from and replied under: section "calendar" is read as "caldav", and so on. */
fun sectionKey(section: String) = when {
    section == "calendar" -> "caldav"
    section == "password_storage" -> "advanced"
    section == "advanced_runtime" -> "general"
    section == "safety" -> "browser"
    section == "advanced_tool_access" -> "actions"
    section == "remote_iphone" -> "remote"
    section.startsWith("local_sources") -> "local_sources"
    section.startsWith("sources_") -> "sources"
    section.startsWith("home_assistant") -> "home_assistant"
    section.startsWith("assistant_") || section == "advanced_workflows" -> "assistant"
    else -> section
}

class MacSettingsHost(private val desktop: HostDesktop) {
    private val secretFields = setOf("password", "imap_password", "smtp_password", "gmail_oauth_client_secret", "google_oauth_client_secret")

    private fun store(name: String): JSONObject = desktop.data.optJSONObject(name) ?: JSONObject().also { desktop.data.put(name, it) }
    private fun part(store: String, key: String): JSONObject = store(store).let { it.optJSONObject(key) ?: JSONObject().also { part -> it.put(key, part) } }
    private fun JSONObject.items(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }
    private fun JSONObject.item(key: String, idKey: String, id: String) = items(key).objects().first { it.optString(idKey) == id }

    /** A copy of the section's data under its key; "general" also carries the answer profile. */
    private fun reply(store: String, section: String) = JSONObject().also { reply ->
        (listOf(sectionKey(section)) + if (section == "general") listOf("answers") else emptyList()).forEach { reply.put(it, JSONObject(part(store, it).toString())) }
    }

    /** An {id: enabled} object sent for a list switches its items; any other value replaces the field. */
    private fun write(target: JSONObject, field: String, value: Any) {
        val list = target.optJSONArray(field)
        if (value is JSONObject && list != null) value.keys().forEach { id -> list.objects().filter { it.optString("id") == id }.forEach { it.put("enabled", value.get(id)) } }
        else target.put(field, value)
    }

    /** Moves sent secrets out of [values] into "secrets" (kind as the screen asks for it back) and marks them saved. */
    private fun keepSecrets(namespace: String, id: String, values: JSONObject, target: JSONObject) = secretFields.filter(values::has).forEach { field ->
        val kind = when { field == "password" -> "${namespace}_password"; namespace == "email" && id.isNotEmpty() -> "email_$field"; else -> field }
        store("secrets").put("$kind|$id|", values.remove(field)); target.put("${field}_saved", true)
    }

    private fun list(namespace: String): JSONArray = when (namespace) {
        "subscribed_calendar" -> part("mac_integrations", "caldav").items("subscribed_accounts")
        "secure_credential" -> part("mac_integrations", "secure_credentials").items("items")
        else -> part("mac_integrations", namespace).items("accounts")
    }

    private fun upsert(namespace: String, values: JSONObject) {
        val list = list(namespace); val id = values.optString("id").ifEmpty { UUID.randomUUID().toString() }
        val item = list.objects().firstOrNull { it.optString("id") == id } ?: JSONObject().put("id", id).also { list.put(it) }
        keepSecrets(namespace, id, values, item)
        values.keys().forEach { item.put(it, values.get(it)) }
        item.put("display_name", item.optString("name"))
        if (values.has("set_default")) list.objects().forEach { it.put("selected", if (it === item) values.getBoolean("set_default") else it.optBoolean("selected") && !values.getBoolean("set_default")) }
        if (namespace == "email" && item.optString("tool_account_id").isEmpty()) item.put("tool_account_id", "mail:$id")
    }

    private fun diagnostics(p: JSONObject): JSONObject {
        val diagnostics = part("mac_settings", "diagnostics")
        // A change runs until the next read, which finds it completed.
        if (p.optString("operation") == "diagnostics.get") { if (diagnostics.optBoolean("busy")) diagnostics.put("busy", false).put("phase", "completed") }
        else {
            if (p.has("enabled")) diagnostics.put("enabled", p.getBoolean("enabled")) else diagnostics.put("captured", 0)
            diagnostics.put("operation_id", UUID.randomUUID().toString()).put("busy", true).put("phase", if (p.has("enabled")) "updating" else "clearing")
        }
        return JSONObject().put("ok", true).put("diagnostics", JSONObject(diagnostics.toString()))
    }

    private fun settingsUpdate(p: JSONObject): JSONObject {
        val section = p.optString("response_section")
        p.keys().asSequence().filter { it != "response_section" }.forEach { key ->
            val (target, field) = when {
                key.startsWith("ai_") -> "answers" to key.removePrefix("ai_")
                key == "heartbeat_scopes" -> "assistant" to "scopes"
                else -> sectionKey(section) to key.removePrefix("personal_assistant_").removePrefix("assistant_").removePrefix("browser_")
            }
            write(part("mac_settings", target), field, p.get(key))
        }
        return reply("mac_settings", section)
    }

    private fun integrationsUpdate(p: JSONObject): JSONObject {
        // A write without a response section answers with its namespace's section ("notes.imap.update": notes).
        val operation = p.getString("operation"); val namespace = operation.substringBefore('.'); val section = p.optString("response_section").ifEmpty { namespace }
        val values = JSONObject(p.toString()).apply { remove("operation"); remove("response_section"); remove("confirmed") }
        val data = part("mac_integrations", sectionKey(section))
        val extra = JSONObject()
        when {
            operation.endsWith(".upsert") -> upsert(namespace, values)
            operation.endsWith(".delete") -> list(namespace).let { list -> list.remove(list.objects().indexOfFirst { it.optString("id") == values.getString("id") }) }
            operation == "email.tool_account.select" -> {
                part("mac_integrations", "local_sources").put("default_email_tool_account_id", values.getString("id"))
                part("mac_integrations", "email").items("accounts").objects().forEach { it.put("selected_as_tool_default", it.optString("tool_account_id") == values.getString("id")) }
                extra.put("email", JSONObject(part("mac_integrations", "email").toString()))
            }
            operation == "permissions.toolset.update" -> write(data, "capability_groups", JSONObject().put(values.getString("id"), values.getBoolean("enabled")))
            // Health and other sources are switched by their setting key.
            section == "permissions" -> values.keys().forEach { key -> data.items("sources").objects().filter { it.optString("setting_key") == key }.forEach { it.put("enabled", values.get(key)) } }
            operation == "notes.imap.update" && values.has("account_id") -> data.item("imap_notes_accounts", "account_id", values.getString("account_id")).let { account ->
                if (values.has("account_enabled")) account.put("enabled", values.getBoolean("account_enabled"))
                if (values.optBoolean("rebind_endpoint")) account.put("state", "confirmed")
                values.optString("mailbox").takeIf { it.isNotEmpty() && account.items("folders").objects().none { folder -> folder.optString("mailbox") == it } }
                    ?.let { account.items("folders").put(JSONObject().put("mailbox", it).put("state", "unconfirmed")) }
            }
            else -> {
                keepSecrets(namespace, "", values, data)
                values.keys().forEach { write(data, it, values.get(it)) }
                if (operation == "email.oauth.update") data.put("google_oauth_configured", data.optString("google_oauth_client_id").isNotEmpty() && data.optBoolean("google_oauth_client_secret_saved"))
            }
        }
        return reply("mac_integrations", section).also { mine -> extra.keys().forEach { mine.put(it, extra.get(it)) } }
    }

    private fun integrationsAction(p: JSONObject): JSONObject {
        val action = p.getString("action"); val section = p.optString("response_section").ifEmpty { action.substringBefore('.') }
        val data = part("mac_integrations", sectionKey(section)); val extra = JSONObject(); var result: JSONObject? = null
        when (action) {
            "permission.request" -> data.items("items").objects().filter { it.optString("kind") == p.getString("kind") }.forEach { it.put("granted", true).put("status", "Allowed") }
            "permission.open" -> result = JSONObject().put("succeeded", true).put("message", "Opened System Settings: ${p.getString("kind")}")
            "caldav.test", "carddav.test" -> data.item("accounts", "id", p.getString("id")).let { account ->
                account.put("checked_at", Instant.now().toString())
                result = JSONObject().put("succeeded", true).put("message", "${account.optString("display_name")}: connection checked")
            }
            "notes.imap.refresh" -> data.item("imap_notes_accounts", "account_id", p.getString("account_id")).let { account ->
                extra.put("inventory", JSONObject().put("account_id", account.getString("account_id")).put("folders", account.items("server_folders")))
            }
            // Confirm takes a folder the server has; ensure also creates it there.
            "notes.imap.confirm", "notes.imap.ensure" -> data.item("imap_notes_accounts", "account_id", p.getString("account_id")).let { account ->
                val mailbox = p.getString("mailbox"); val onServer = account.items("server_folders").objects().any { it.optString("mailbox") == mailbox }
                if (!onServer && action == "notes.imap.confirm") result = JSONObject().put("succeeded", false).put("message", "No folder $mailbox on the server")
                else {
                    if (!onServer) account.items("server_folders").put(JSONObject().put("mailbox", mailbox).put("selectable", true))
                    val folder = account.items("folders").objects().firstOrNull { it.optString("mailbox") == mailbox } ?: JSONObject().put("mailbox", mailbox).also { account.items("folders").put(it) }
                    folder.put("state", "confirmed").put("role", p.optString("role", folder.optString("role", "mixed")))
                }
            }
            // Refreshes, discovery and the rest: the section is read again.
        }
        return reply("mac_integrations", section).also { mine -> extra.keys().forEach { mine.put(it, extra.get(it)) }; result?.let { mine.put("action_result", it) } }
    }

    private fun account(signedIn: Boolean? = null, email: String? = null): JSONObject {
        val account = part("mac_settings", "account")
        signedIn?.let { account.put("signed_in", it) }; email?.let { account.put("email", it) }
        return reply("mac_settings", "account")
    }

    private fun skills() = store("mac_settings").items("skills")
    private fun skill(name: String) = skills().objects().first { it.optString("name") == name }
    private fun skillList() = JSONObject().put("skills", JSONArray(skills().toString()))

    val handlers: Map<String, (JSONObject) -> JSONObject> = mapOf(
        "mac_settings.get" to { p -> if (p.optString("section") == "advanced_diagnostics") diagnostics(p) else reply("mac_settings", p.optString("section")) },
        "mac_settings.update" to { p -> if (p.optString("operation").startsWith("diagnostics.")) diagnostics(p) else settingsUpdate(p) },
        "mac_integrations.get" to { p -> reply("mac_integrations", p.optString("section")) },
        "mac_integrations.update" to ::integrationsUpdate,
        "mac_integrations.action" to ::integrationsAction,
        "settings.secret.get" to { p ->
            store("secrets").optString("${p.getString("kind")}|${p.optString("id")}|${p.optString("field")}").let { value ->
                if (value.isEmpty()) JSONObject().put("ok", false).put("error", "secret_not_found") else JSONObject().put("ok", true).put("value", value)
            }
        },
        "account.get" to { account() },
        "account.sign_in" to { p -> account(true, p.getString("email")) },
        "account.sign_out" to { account(false) },
        "skills.list" to { skillList() },
        "skills.update" to { p -> skill(p.getString("name")).let { it.put("content", p.getString("content")).put("revision", it.optLong("revision") + 1) }; skillList() },
        "skills.archive" to { p -> skills().remove(skills().objects().indexOf(skill(p.getString("name")))); skillList() },
    )
}
