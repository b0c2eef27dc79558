/*
 * Sends a portal login with the trimmed email, then reloads the account settings section.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.ui.obj

internal suspend fun SettingsState.accountLoginRequest(email: MutableState<String>, password: MutableState<String>) {
  try {
    request(
      "settings.portal.login",
      obj("email" to email.value.trim(), "password" to password.value),
    )
    request(
      "mac_settings.get",
      obj("section" to "account"),
    )
  } finally {
    // Cleared even if either request throws.
    password.value = ""
  }
}
