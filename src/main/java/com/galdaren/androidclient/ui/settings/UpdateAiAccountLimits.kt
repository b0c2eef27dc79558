/*
 * Updates an account's context token limits, and sends expanded_context_tokens only when dynamic
 * is true. Both values go through trim and toInt, which throws on blank or non-numeric text.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj

internal suspend fun SettingsState.updateAiAccountLimits(id: String, draft: AccountDraft, dynamic: Boolean) {
    request("ai_accounts.update", obj("operation" to "update", "profile_id" to id, "max_context_tokens" to draft.text("max_context_tokens").trim().toInt()).also { if (dynamic) it.put("expanded_context_tokens", draft.text("expanded_context_tokens").trim().toInt()) })
}
