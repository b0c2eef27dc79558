/*
 * Sends edited profile values to the server, then clears the entered API key. The first tab sends
 * an account update, and any other tab sends a model update.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun SettingsState.saveMediaProfile(
    profile: JSONObject,
    changes: Map<String, String>,
    categoryID: String,
    tab: MutableIntState,
    apiKey: MutableState<String>,
) {
    // Tab index 0 is the account form. For example, tab 1 sends media.update_model without the
    // key.
    val accountUpdate = tab.intValue == 0
    val operation = if (accountUpdate) "media.update_account"
    else "media.update_model"
    val body = mediaSettingsBase(categoryID, profile)
        .put("operation", operation)
        .put("values", JSONObject(changes))
    // The entered API key is only sent with account updates.
    if (accountUpdate && apiKey.value.isNotEmpty()) {
        body.put("api_key", apiKey.value)
    }
    request("ai_accounts.update", body)
    // Cleared after the request call returns.
    apiKey.value = ""
}
