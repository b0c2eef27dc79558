/*
 * Asks the server to make one media profile its category's default, using the shared media request
 * body.
 */
package com.galdaren.androidclient.ui.settings

import org.json.JSONObject

internal suspend fun SettingsState.setMediaDefault(
    profile: JSONObject,
    categoryID: String,
) {
    request(
        "ai_accounts.update",
        mediaSettingsBase(categoryID, profile).put(
            "operation",
            "media.set_default",
        ),
    )
}
