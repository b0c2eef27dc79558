package com.galdaren.androidclient.ui.settings

import org.json.JSONObject

internal suspend fun SettingsState.requestMediaDelete(
    profile: JSONObject,
    navigate: (String) -> Unit,
    categoryID: String
) {
    // Sends a confirmed media delete for the category via ai_accounts.update.
    val body = mediaSettingsBase(categoryID, profile)
        .put("operation", "media.delete")
        .put("confirmed", true)
    request("ai_accounts.update", body)
    // Reached only when request returns normally.
    navigate("")
}
