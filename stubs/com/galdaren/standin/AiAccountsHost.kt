// Stand-in for the desktop host's AI settings (test sources only): ai_model.get/update and ai_accounts.get/update,
// the latter also for section "media". Its data is host-data.json's "ai_accounts": the accounts ("providers"), the
// presets an account is added from, the selected text provider and model, and "media_settings" with its categories
// of profiles. Access keys go to "secrets" as "provider_api_key|<id>|" or "media_api_key|<id>|"; the data only
// says "api_key_saved". "detectable_models" lists what a refresh of the models finds.
package com.galdaren.standin

import java.util.UUID
import org.json.JSONObject

class AiAccountsHost(private val desktop: HostDesktop) {
    private val ai get() = desktop.data.getJSONObject("ai_accounts")
    private fun providers() = ai.getJSONArray("providers")
    private fun copy(json: JSONObject) = JSONObject(json.toString())

    /** The accounts, presets and text model selection, or (for section "media") the media settings. */
    private fun view(media: Boolean) = if (media) JSONObject().put("media_settings", copy(ai.getJSONObject("media_settings")))
        else copy(ai).apply { remove("media_settings") }

    private fun keep(kind: String, id: String, key: String, target: JSONObject) {
        (desktop.data.optJSONObject("secrets") ?: JSONObject().also { desktop.data.put("secrets", it) }).put("$kind|$id|", key)
        target.put("api_key_saved", true)
    }

    /** Hands the detectable models to [add] (into the account's models or a choice field's options), once. */
    private fun detect(source: JSONObject, add: (String) -> Unit) {
        source.optJSONArray("detectable_models")?.let { found -> repeat(found.length()) { add(found.getString(it)) } }
        source.remove("detectable_models")
    }

    private fun account(p: JSONObject): JSONObject {
        val operation = p.getString("operation"); val reply = JSONObject()
        if (operation == "add") {
            val preset = ai.getJSONArray("presets").objects().first { it.getString("id") == p.getString("preset_id") }
            val id = "${preset.getString("id")}-${UUID.randomUUID().toString().take(8)}"
            val account = copy(preset).put("id", id).put("name", preset.getString("display_name")).put("preset_name", preset.getString("display_name"))
                .put("enabled", true).put("is_default", false).put("model_id", preset.getJSONArray("models").optString(0))
            providers().put(account)
            p.optString("api_key").takeIf { it.isNotEmpty() }?.let { keep("provider_api_key", id, it, account) }
            return view(false)
        }
        val id = p.getString("profile_id"); val account = providers().objects().first { it.getString("id") == id }
        when (operation) {
            "update", "save_and_check" -> p.keys().asSequence().filter { it !in setOf("operation", "profile_id") }.toList().forEach { key ->
                if (key == "api_key") keep("provider_api_key", id, p.getString(key), account) else account.put(key, p.get(key))
                if (key == "name") account.put("display_name", p.get(key))
            }
            "set_default" -> {
                providers().objects().forEach { it.put("is_default", it === account) }
                ai.put("selected_provider_id", id).put("selected_model_id", account.optString("model_id"))
            }
            "detect_models" -> detect(account) { account.getJSONArray("models").put(it) }
            "codex_start_login" -> account.put("codex_login_status", "Waiting for the code")
                .put("codex_device_challenge", JSONObject().put("user_code", "WDJB-MJHT").put("verification_url", "https://auth.openai.example/codex/device"))
            "codex_complete_login" -> account.put("codex_login_status", "Connected").put("codex_credential_saved", true).remove("codex_device_challenge")
            "codex_disconnect" -> account.put("codex_login_status", "Not connected").put("codex_credential_saved", false)
            "delete" -> providers().remove(providers().objects().indexOf(account))
        }
        if (operation == "save_and_check") reply.put("last_action", JSONObject().put("message", "${account.optString("display_name")}: account checked"))
        return view(false).also { mine -> reply.keys().forEach { mine.put(it, reply.get(it)) } }
    }

    private fun media(p: JSONObject): JSONObject {
        val category = ai.getJSONObject("media_settings").getJSONArray("categories").objects().first { it.getString("id") == p.getString("category") }
        val profiles = category.getJSONArray("profiles")
        if (p.getString("operation") == "add") {
            val preset = category.getJSONArray("presets").objects().first { it.getString("id") == p.getString("preset_id") }
            profiles.put(copy(preset.getJSONObject("profile")).put("id", UUID.randomUUID().toString()).put("name", p.optString("name", preset.getString("title"))).put("revision", "1"))
            return view(true)
        }
        val profile = profiles.objects().first { it.getString("id") == p.getString("profile_id") }
        val fields = listOf("accountFields", "modelFields").flatMap { profile.getJSONArray(it).objects() }
        when (p.getString("operation")) {
            "update" -> {
                p.keys().asSequence().filter { it !in setOf("section", "category", "profile_id", "revision", "operation") }.toList().forEach { key ->
                    if (key == "api_key") keep("media_api_key", profile.getString("id"), p.getString(key), profile)
                    fields.filter { it.getString("id") == key }.forEach { it.put("value", p.getString(key)) }
                    when (key) { "name" -> profile.put("name", p.getString(key)); "model_id" -> profile.put("model", p.getString(key)); "enabled" -> profile.put("enabled", p.getString(key) == "true") }
                }
                profile.put("revision", (profile.getString("revision").toInt() + 1).toString())
            }
            "detect_models" -> fields.first { it.getString("id") == "model_id" }.let { field -> detect(profile) { field.getJSONArray("options").put(JSONObject().put("id", it).put("title", it)) } }
            "media.set_default" -> category.put("selectedID", profile.getString("id"))
            "delete" -> profiles.remove(profiles.objects().indexOf(profile))
        }
        return view(true)
    }

    val handlers: Map<String, (JSONObject) -> JSONObject> = mapOf(
        "ai_model.get" to { view(false) },
        "ai_model.update" to { p ->
            val provider = providers().objects().first { it.getString("id") == p.getString("selected_provider_id") }
            ai.put("selected_provider_id", provider.getString("id")).put("selected_model_id", p.optString("selected_model_id").ifEmpty { provider.optString("model_id") })
            view(false)
        },
        // A media read naming a model previews it: the reply says what the model offers without storing it.
        "ai_accounts.get" to { p ->
            view(p.optString("section") == "media").also { reply -> p.optString("model_id").takeIf { it.isNotEmpty() }?.let { reply.put("last_action", JSONObject().put("message", "Preview: $it")) } }
        },
        "ai_accounts.update" to { p -> if (p.optString("section") == "media") media(p) else account(p) },
    )
}
