/*
 * Renders one settings screen inside a Form, chosen by root, and always shows the load status
 * first. The section body appears only once the state has loaded.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.Form

@Composable
internal fun SettingsForm(
  padding: PaddingValues,
  root: String,
  state: SettingsState,
  path: List<String>,
  navigate: (String) -> Unit,
) {
  // The screen key is built from root, so root "email" gives "settings_email".
  Form(padding, screen = "settings_$root") {
    SettingsStatus(state)
    if (!state.loaded) return@Form
    // A root that matches no branch renders no body. Sections with subpages also get path and
    // navigate.
    when (root) {
      "account" -> AccountSettings(state)
      "backup" -> BackupSettings(state)
      "general" -> GeneralSettings(state)
      "assistant" -> AssistantSettings(state, path, navigate)
      "email" -> EmailSettings(state, path, navigate)
      "contacts", "calendar" -> CalendarContactSettings(state, root, path, navigate)
      "phone" -> PhoneSettings(state)
      "passwords" -> CredentialSettings(state, path, navigate)
      "messages", "notes" -> SourceSettings(state, root)
      "otherServices" -> OtherServicesSettings(state)
      "integrations" -> IntegrationSettings(state, path, navigate)
    }
  }
}
