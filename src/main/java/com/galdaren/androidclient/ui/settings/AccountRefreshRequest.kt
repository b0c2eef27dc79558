/*
 * Fetches the account settings section with the refresh_account flag set.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj

internal suspend fun SettingsState.accountRefreshRequest() = request(
  "mac_settings.get",
  obj("section" to "account", "refresh_account" to true),
)
