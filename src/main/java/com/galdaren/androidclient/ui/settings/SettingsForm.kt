package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.Form
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.NavRow
import com.galdaren.androidclient.ui.text

@Composable
internal fun SettingsForm(
  padding: PaddingValues,
  root: String,
  state: SettingsState,
  path: List<String>,
  navigate: (String) -> Unit,
) {
  Form(padding, screen = "settings_$root") {
    SettingsStatus(state)
    // Until settings load, only the status renders and no section appears.
    if (!state.loaded) return@Form
    // Contacts and calendar share one screen, as do messages and notes. An unlisted root renders
    // nothing.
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
      "integrations" -> if (path.isEmpty()) Group {
        NavRow("Home Assistant") { navigate("integrations/homeAssistant") }
        // The MCP row shows only for this exact capability string with liveSnapshots true.
        if (state.data.text("capability") == "mcp_remote_settings_v1" && state.data.optBoolean("liveSnapshots")) NavRow("MCP") { navigate("integrations/mcp") }
      }
      else HomeAssistantSettings(state)
    }
  }
}
