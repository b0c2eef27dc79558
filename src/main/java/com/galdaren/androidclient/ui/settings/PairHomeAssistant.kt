/*
 * Saves the draft's base URL and token as a Home Assistant update, then asks for a Home Assistant
 * test; both requests target the pairing response section.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj

internal suspend fun pairHomeAssistant(state: SettingsState, draft: AccountDraft) {
    val payload = draft.payload(listOf("base_url"), listOf("token"))
        .put("operation", "home_assistant.update")
        .put("response_section", "home_assistant_pairing")
    state.request("mac_integrations.update", payload)
    // The token is dropped only after the update returns, so a failed update leaves it in the
    // draft.
    draft.clear("token")
    state.request(
        "mac_integrations.action",
        obj("action" to "home_assistant.test", "response_section" to "home_assistant_pairing")
    )
}
