/*
 * Saves an edited AI account with a save_and_check request built from the listed draft fields,
 * then clears the typed API key from the draft.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.text
import org.json.JSONObject

internal suspend fun SettingsState.saveAiAccount(current: JSONObject, draft: AccountDraft, id: String) {
    val updatableText = listOf("enabled", "name", "model_id", "auxiliary_model_id", "request_timeout_seconds", "reasoning_mode", "tool_use_enforcement_enabled", "text_only_model_enabled", "compact_tool_history_enabled")
        .plus(if (text(current, "kind") != "codex") listOf("base_url") else emptyList())
    // id is removed from the payload because profile_id names the account.
    request("ai_accounts.update", draft.payload(updatableText, listOf("api_key")).put("operation", "save_and_check").put("profile_id", id).also { it.remove("id") })
    draft.clear("api_key")
}
