/*
 * Asks the server to add a media profile built from a preset to one category, then opens the new
 * profile's screen from the returned settings.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text
import org.json.JSONObject

internal suspend fun SettingsState.addMediaProfile(
    category: JSONObject,
    categoryID: String,
    preset: JSONObject,
    navigate: (String) -> Unit,
) {
    // Profile ids from before the request. A returned profile whose id is not here counts as new.
    // If none is found, or the category is absent, nothing opens.
    val existing = category.objects("profiles")
        .map { it.text("id") }.toSet()
    val response = request(
        "ai_accounts.update",
        obj(
            "section" to "media",
            "operation" to "media.add",
            "category" to categoryID,
            "preset_id" to preset.text("id"),
        ),
    )
    // Open the profile that the request added to this category.
    response.child("media_settings").objects("categories")
        .firstOrNull { it.text("id") == categoryID }
        ?.objects("profiles")
        ?.firstOrNull { it.text("id") !in existing }
        ?.let { navigate("media/" + categoryID + "/" + it.text("id")) }
}
