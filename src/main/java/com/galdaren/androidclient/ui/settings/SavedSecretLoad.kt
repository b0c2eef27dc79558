/*
 * Fetches a stored secret through settings.secret.get and copies its value into one draft field.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text

internal suspend fun SettingsState.loadSavedSecret(
    kind: String,
    id: String,
    field: String,
    draft: AccountDraft,
    fieldKey: String
) {
    val reference = obj("kind" to kind)
    if (id.isNotEmpty()) reference.put("id", id)
    if (field.isNotEmpty()) reference.put("field", field)
    val response = controller.rpc("settings.secret.get", reference)
    // A response without an ok flag counts as success, and only an explicit false throws with the
    // response's error text.
    if (!response.optBoolean("ok", true)) throw IllegalArgumentException(text(response, "error"))
    draft.fields[fieldKey] = text(response, "value")
}
