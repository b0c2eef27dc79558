/*
 * Saves a calendar or contact account draft via mac_integrations.update, naming the operation and
 * response section after the integration. A new account then navigates to the success route, while
 * an existing one runs discover instead.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text
import org.json.JSONObject

internal suspend fun SettingsState.saveCalendarContact(
    draft: AccountDraft,
    collectionField: String,
    integration: String,
    existing: JSONObject?,
    navigate: (String) -> Unit,
    success: String
) {
    val update = draft.payload(
        listOf("name", "base_url", collectionField, "principal_path", "username", "use_basic_auth", "set_default"),
        listOf("password")
    ).put("operation", "$integration.upsert").put("response_section", integration)
    request("mac_integrations.update", update)
    // Drops the password from the draft once the update request has been made.
    draft.clear("password")
    if (existing == null) navigate(success)
    else request(
        "mac_integrations.action",
        obj("action" to "$integration.discover", "id" to text(existing, "id"), "response_section" to integration)
    )
}
