/*
 * Sends a confirmed delete for the profile, reloads, then calls onBack.
 */
package com.galdaren.androidclient.ui.settings

import org.json.JSONObject

internal suspend fun McpState.deleteAndBack(profile: JSONObject, onBack: () -> Unit) {
    val body = operation("delete", profile).put("confirmed", true)
    request(body)
    reload()
    onBack()
}
