/*
 * Sends a confirmed portal sign-out update that names account as the response section.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj

internal suspend fun SettingsState.signOutRequest() = request(
  "mac_settings.update",
  obj("portal_action" to "sign_out", "confirmed" to true, "response_section" to "account"),
)
