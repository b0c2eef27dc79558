/*
 * Adds an AI account from the chosen preset and sends the API key only when one was typed. It then
 * navigates to the id of the provider that was not listed before the request.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.text

internal suspend fun SettingsState.addAiAccountSave(navigate: (String) -> Unit, presetId: MutableState<String>, apiKey: MutableState<String>) {
    val previousIds = objects(data, "providers").map { text(it, "id") }.toSet()
    val response = request("ai_accounts.update", obj("operation" to "add", "preset_id" to presetId.value).also { if (apiKey.value.isNotBlank()) it.put("api_key", apiKey.value.trim()) })
    // The typed key is cleared as soon as the request returns.
    apiKey.value = ""
    // The new account is the first provider whose id was not known before the request
    val newId = objects(response, "providers").firstOrNull { text(it, "id") !in previousIds }?.let { text(it, "id") }.orEmpty()
    navigate(newId)
}
