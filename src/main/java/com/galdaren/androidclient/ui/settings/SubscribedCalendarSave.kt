/*
 * Saves a subscribed calendar draft via mac_integrations.update and then requests a refresh for
 * the draft's id; only a new calendar navigates to the calendar screen afterward.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj
import org.json.JSONObject

internal suspend fun SettingsState.saveSubscribedCalendar(
    draft: AccountDraft,
    existing: JSONObject?,
    navigate: (String) -> Unit
) {
    // toInt throws NumberFormatException on non-numeric interval text, so no request is sent in
    // that case.
    val update = draft.payload(
        listOf("name", "url", "username", "use_basic_auth", "enabled"),
        listOf("password")
    ).put(
        "refresh_interval_minutes",
        draft.text("refresh_interval_minutes").toInt()
    ).put("operation", "subscribed_calendar.upsert").put("response_section", "calendar")
    request("mac_integrations.update", update)
    draft.clear("password")
    request(
        "mac_integrations.action",
        obj(
            "action" to "subscribed_calendar.refresh",
            "id" to draft.text("id"),
            "response_section" to "calendar"
        )
    )
    if (existing == null) navigate("calendar")
}
