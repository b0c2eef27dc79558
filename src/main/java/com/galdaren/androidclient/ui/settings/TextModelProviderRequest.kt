/*
 * Switches the text model provider by sending its id to ai_model.update.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj

internal suspend fun SettingsState.requestTextModelProvider(providerId: String) {
    request("ai_model.update", obj("provider_id" to providerId))
}
