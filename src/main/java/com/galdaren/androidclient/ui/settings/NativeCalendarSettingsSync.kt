/*
 * Issues two integration settings get requests, calendar events first and then reminders, through
 * SettingsState's request.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj

internal suspend fun SettingsState.nativeCalendarSettingsSync() {
    request("mac_integrations.get", obj("section" to "local_sources_calendar_events"))
    request("mac_integrations.get", obj("section" to "local_sources_reminders"))
}
