package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.galdaren.androidclient.ui.ChoiceRow
import com.galdaren.androidclient.ui.Confirm
import com.galdaren.androidclient.ui.ErrorNotice
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr

import org.json.JSONObject

/**
 * Defaults to false, so a DraftField outside any provider stays enabled.
 */
internal val LocalSettingsBusy = compositionLocalOf { false }

@Composable
internal fun SettingsStatus(state: SettingsState) {
    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    ErrorNotice(state.error)
    if (state.notice.isNotEmpty()) Text(state.notice, style = MaterialTheme.typography.bodySmall)
    (state.confirmation)?.let { Confirm(tr(it.title), tr(it.detail), { state.confirmation = null }, it.action) }
}

@Composable
internal fun SettingSwitch(
    state: SettingsState,
    title: String,
    data: JSONObject,
    field: String,
    key: String = field,
    section: String,
) = SwitchRow(tr(title), data.optBoolean(field), enabled = !state.busy) { value -> state.setting(key, value, section) }

@Composable
internal fun SettingChoice(
    state: SettingsState,
    title: String,
    data: JSONObject,
    field: String,
    key: String = field,
    section: String,
    optionsKey: String = "${field}_options",
) {
    val options = data.choices(optionsKey)
    // With no options the whole row is left out rather than shown empty.
    if (options.isEmpty()) return
    // Picks made while a save is in flight are dropped.
    ChoiceRow(tr(title), data.text(field), options) { value -> if (!state.busy) state.setting(key, value, section) }
}

@Composable
internal fun DraftField(
    title: String,
    value: String,
    onChange: (String) -> Unit,
    secret: Boolean = false,
    multiline: Boolean = false,
    enabled: Boolean = !LocalSettingsBusy.current,
    numeric: Boolean = false,
) {
    // Each field starts hidden and keeps its own reveal toggle.
    var revealed by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(tr(title)) },
        visualTransformation = if (secret && !revealed) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                // Checked before numeric, so a secret field gets the password keyboard even when
                // numeric is set.
                secret -> KeyboardType.Password
                numeric -> KeyboardType.Number
                else -> KeyboardType.Text
            },
        ),
        singleLine = !multiline,
        minLines = if (multiline) 4 else 1,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        trailingIcon = if (secret) {
            {
                TextButton(onClick = { revealed = !revealed }) {
                    Text(
                        tr(if (revealed) "settings.secret_field.hide" else "settings.secret_field.show")
                            .replace("{0}", ""),
                    )
                }
            }
        } else null,
    )
}

@Composable
internal fun SavedField(
    state: SettingsState,
    title: String,
    source: String,
    key: String,
    section: String,
    multiline: Boolean = false,
    numericRange: IntRange? = null,
    resetValue: String? = null,
) {
    // Keyed on source, so a new saved value arriving from the server replaces any unsaved edit in
    // the draft.
    var draft by remember(source) { mutableStateOf(source) }
    DraftField(
        title = title,
        value = draft,
        onChange = { draft = it },
        multiline = multiline,
        enabled = !state.busy,
        numeric = numericRange != null,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The enabled check below admits only drafts that parse as an Int inside numericRange, so
        // draft.toInt() in onClick cannot throw.
        Button(
            onClick = {
                state.setting(key, if (numericRange != null) draft.toInt() else draft, section)
            },
            enabled = !state.busy && draft != source && (numericRange == null || draft.toIntOrNull()?.let { numericRange.contains(it) } == true),
        ) { Text(tr("common.save")) }
        resetValue?.let {
            // Resetting only refills the draft; it still has to be saved.
            TextButton(onClick = { draft = it }, enabled = !state.busy) { Text(tr("settings.reset")) }
        }
    }
}

@Composable
internal fun ActionButton(title: String, state: SettingsState, destructive: Boolean = false, enabled: Boolean = true, action: () -> Unit) {
    TextButton(action, enabled = enabled && !state.busy) {
        Text(tr(title), color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}

/**
 * Unlisted keys keep the caller's fallback section.
 */
internal fun settingsResponseSection(key: String, fallback: String) = when {
    key in setOf("contacts_tools_enabled", "contacts_ai_sharing_consent") -> "sources_contacts"
    key == "notes_tools_enabled" -> "sources_notes"
    key in setOf("messages_tools_enabled", "messages_send_without_confirmation_enabled") -> "sources_messages"
    key == "browser_confirmation_mode" -> "safety"
    key == "toolsets" -> "advanced_tool_access"
    key == "agent_instructions" -> "assistant_advanced"
    key == "dreaming_create_skill_candidates" -> "advanced_workflows"
    // Listed ahead of the heartbeat_ prefix rule, so heartbeat_scopes maps to assistant_sources
    // rather than assistant_main.
    key in setOf("personal_assistant_include_recent_chat", "heartbeat_scopes") -> "assistant_sources"
    key.startsWith("heartbeat_") || key.startsWith("assistant_location") || key in setOf(
        "personal_assistant_output_style", "personal_assistant_proactive_mode_enabled",
        "personal_assistant_quiet_run_notification_mode", "personal_assistant_instructions",
    ) -> "assistant_main"
    else -> fallback
}

// Copies previous and overlays next; nested objects present on both sides are merged recursively.
internal fun mergeSettings(previous: JSONObject, next: JSONObject): JSONObject = JSONObject(previous.toString()).apply {
    // Only objects on both sides are merged; arrays and scalars in next replace the old value
    // whole. For example, {"a":{"x":1,"y":2}} merged with {"a":{"y":3}} gives {"a":{"x":1,"y":3}}.
    next.keys().forEach { key ->
        put(key, next.opt(key).let { value -> if (previous.optJSONObject(key) != null && value is JSONObject) mergeSettings(previous.getJSONObject(key), value) else value })
    }
}

/**
 * An empty label falls back to the id; with duplicate ids the last entry wins.
 */
internal fun JSONObject.choices(key: String, label: String = "title") =
    objects(key).associate { it.text("id") to it.text(label).ifEmpty { it.text("id") } }

/**
 * Data without metadata_version counts every source as exposed.
 */
internal fun JSONObject.exposes(source: String) = if (has("metadata_version")) {
    objects("sources").any { it.text("id") == source }
} else true

/**
 * Data without metadata_version counts every capability as exposed.
 */
internal fun JSONObject.exposesCapability(id: String) = if (has("metadata_version")) {
    objects("capability_groups").any { it.text("id") == id }
} else true
