/*
 * Selects a model under the provider named by data's selected_provider_id, through
 * ai_model.update.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text
import org.json.JSONObject

internal suspend fun SettingsState.requestTextModelSelection(data: JSONObject, modelId: String) {
    request("ai_model.update", obj("provider_id" to data.text("selected_provider_id"), "model_id" to modelId))
}
