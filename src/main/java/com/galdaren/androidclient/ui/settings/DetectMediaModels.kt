/*
 * Asks the server to detect the models for one media profile, using the shared media request body.
 */
package com.galdaren.androidclient.ui.settings

import org.json.JSONObject

internal suspend fun SettingsState.detectMediaModels(
    profile: JSONObject,
    categoryID: String,
) {
    request(
        "ai_accounts.update",
        mediaSettingsBase(categoryID, profile).put(
            "operation",
            "media.detect_models",
        ),
    )
}
