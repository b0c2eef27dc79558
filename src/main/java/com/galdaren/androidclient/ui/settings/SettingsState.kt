/*
 * Keeps the state of a settings screen that reads and writes its values through RPC calls on a
 * ClientController, plus the Compose widgets that edit those values. Each write goes through run,
 * which refuses to start while busy, launches the work in the given scope and stores any failure
 * in error. The work itself is request, which throws on a rejected call and otherwise merges the
 * response into data with mergeSettings. The widgets read from data, turn themselves off while
 * busy and save through setting, which picks a response section with settingsResponseSection.
 */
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.ChoiceRow
import com.galdaren.androidclient.ui.Confirm
import com.galdaren.androidclient.ui.ErrorNotice
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class SettingsState(val controller: ClientController, private val scope: CoroutineScope) {
    /**
     * Replaced as a whole by request and never changed in place, so Compose readers see each merge
     * as a new value.
     */
    var data by mutableStateOf(JSONObject()); private set
    var busy by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set
    var notice by mutableStateOf(""); private set
    var loaded by mutableStateOf(false); internal set
    var confirmation by mutableStateOf<PendingSettingsAction?>(null)
    var pageTitle by mutableStateOf<String?>(null)
    val subpages: SnapshotStateList<Pair<String, String>> = mutableStateListOf<Pair<String, String>>()
    /**
     * The id on top of the subpage stack, or null when the stack is empty.
     */
    val subpage: String? get() = subpages.lastOrNull()?.first
    /**
     * Ignored while a request is running, so a page cannot be pushed during a save.
     */
    fun openSubpage(id: String, title: String) { if (!busy) subpages += id to title }
    fun closeSubpage() { if (subpages.isNotEmpty()) subpages.removeAt(subpages.lastIndex) }

    // Fails on a rejected call or a failed action result; otherwise merges the response into the settings data.
    suspend fun request(method: String, payload: JSONObject = JSONObject()): JSONObject {
        val response = controller.rpc(method, payload)
        // Only an explicit false "ok" counts as a rejection. The message falls back from "error"
        // to "error_code" and then to "Request failed" whenever the earlier text is empty.
        if (response.has("ok") && !response.optBoolean("ok")) throw IllegalArgumentException(response.text("error").ifEmpty { response.text("error_code").ifEmpty { "Request failed" } })
        val actionResult = response.optJSONObject("action_result")
        // A response with no action_result, or one without "succeeded", is treated as a success.
        if (actionResult?.has("succeeded") == true && !actionResult.optBoolean("succeeded")) throw IllegalArgumentException(actionResult?.text("message") ?: "Request failed")
        data = mergeSettings(data, response)
        // Each successful request replaces notice. The action_result message wins; otherwise the
        // message under last_action is used.
        notice = actionResult?.text("message") ?: response.child("last_action").text("message")
        return response
    }

    /**
     * Records the failure in error and returns null instead of throwing. Cancellation is rethrown
     * so the coroutine still stops.
     */
    suspend fun optionalRequest(method: String, payload: JSONObject = JSONObject()): JSONObject? =
        try { request(method, payload) } catch (error: CancellationException) { throw error } catch (error: Exception) { this.error = error.localizedMessage ?: "Request failed"; null }

    fun run(block: suspend SettingsState.() -> Unit) {
        // A second call while one is running is dropped, not queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // loaded turns true only after the block finishes without an exception. The finally
            // clears busy on success, on failure and on cancellation.
            try { block(); loaded = true } catch (error: CancellationException) { throw error } catch (error: Exception) { this@SettingsState.error = error.localizedMessage ?: "Request failed" } finally { busy = false }
        }
    }

    /**
     * The section may be overridden by key. For example, "notes_tools_enabled" always asks for
     * "sources_notes", whatever section the caller passed.
     */
    fun setting(key: String, value: Any, section: String) = run { request("mac_settings.update", obj(key to value, "response_section" to settingsResponseSection(key, section))) }
    fun update(operation: String, section: String, values: JSONObject = JSONObject(), done: () -> Unit = {}) = run {
        // The values are copied through a toString round-trip, so the puts do not change the
        // caller's object. done runs only if request did not throw.
        request("mac_integrations.update", JSONObject(values.toString()).put("operation", operation).put("response_section", section)); done()
    }
    fun action(action: String, section: String, values: JSONObject = JSONObject()) = run {
        request("mac_integrations.action", JSONObject(values.toString()).put("action", action).put("response_section", section))
    }
    /**
     * Only stores the action. SettingsStatus shows it as a dialog, and dismissing the dialog
     * clears it.
     */
    fun confirm(title: String, detail: String, action: () -> Unit) { confirmation = PendingSettingsAction(title, detail, action) }
}

/**
 * Defaults to false. DraftField uses it as its default enabled state when no value is passed.
 */
internal val LocalSettingsBusy = compositionLocalOf { false }

@Composable
internal fun SettingsStatus(state: SettingsState) {
    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    ErrorNotice(state.error)
    if (state.notice.isNotEmpty()) Text(state.notice, style = MaterialTheme.typography.bodySmall)
    // The dismiss callback clears confirmation. The stored action is passed to Confirm unchanged.
    state.confirmation?.let { Confirm(tr(it.title), tr(it.detail), { state.confirmation = null }, it.action) }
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
    // No row is drawn when the options list is missing or empty.
    if (options.isEmpty()) return
    // The selection callback checks busy again, since the row has no enabled flag here.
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
    var revealed by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(tr(title)) },
        visualTransformation = if (secret && !revealed) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                // secret is checked first, so a field that is both secret and numeric gets the
                // password keyboard.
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
                    // Any "{0}" placeholder in the translated show/hide label is removed.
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
    // Keyed on source, so the draft resets to the new saved value after a save merges fresh data.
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
        // Save is enabled only when the draft differs from source and, for numeric fields, parses
        // into the range. With the range 1..60, "75" or "abc" keep the button disabled, while "30"
        // is sent as the Int 30.
        Button(
            onClick = {
                state.setting(key, if (numericRange != null) draft.toInt() else draft, section)
            },
            enabled = !state.busy && draft != source && (numericRange == null || draft.toIntOrNull()?.let { numericRange.contains(it) } == true),
        ) { Text(tr("common.save")) }
        resetValue?.let {
            // Only restores the draft. Nothing is sent until Save is pressed.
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
 * The first matching branch wins. For example, "heartbeat_scopes" maps to "assistant_sources"
 * because that check comes before the "heartbeat_" prefix rule.
 */
internal fun settingsResponseSection(key: String, fallback: String) = when {
    key in setOf("contacts_tools_enabled", "contacts_ai_sharing_consent") -> "sources_contacts"
    key == "notes_tools_enabled" -> "sources_notes"
    key in setOf("messages_tools_enabled", "messages_send_without_confirmation_enabled") -> "sources_messages"
    key == "browser_confirmation_mode" -> "safety"
    key == "toolsets" -> "advanced_tool_access"
    key == "agent_instructions" -> "assistant_advanced"
    key == "dreaming_create_skill_candidates" -> "advanced_workflows"
    key in setOf("personal_assistant_include_recent_chat", "heartbeat_scopes") -> "assistant_sources"
    key.startsWith("heartbeat_") || key.startsWith("assistant_location") || key in setOf(
        "personal_assistant_output_style", "personal_assistant_proactive_mode_enabled",
        "personal_assistant_quiet_run_notification_mode", "personal_assistant_instructions",
    ) -> "assistant_main"
    else -> fallback
}

// Copies previous and overlays next; nested objects present on both sides are merged recursively.
internal fun mergeSettings(previous: JSONObject, next: JSONObject): JSONObject = JSONObject(previous.toString()).apply {
    // Keys found only in previous are kept. Values that are not objects replace the old value, and
    // so does an object whose old value was not an object.
    next.keys().forEach { key ->
        put(key, next.opt(key).let { value -> if (previous.optJSONObject(key) != null && value is JSONObject) mergeSettings(previous.getJSONObject(key), value) else value })
    }
}

/**
 * Maps each id to its label, falling back to the id when the label is empty. If ids repeat, the
 * last entry wins.
 */
internal fun JSONObject.choices(key: String, label: String = "title") =
    objects(key).associate { it.text("id") to it.text(label).ifEmpty { it.text("id") } }

/**
 * Without "metadata_version" every source is treated as exposed. With it, a source counts only if
 * it is listed under "sources".
 */
internal fun JSONObject.exposes(source: String) = if (has("metadata_version")) {
    objects("sources").any { it.text("id") == source }
} else true

/**
 * Works the same way as exposes, but checks the ids under "capability_groups".
 */
internal fun JSONObject.exposesCapability(id: String) = if (has("metadata_version")) {
    objects("capability_groups").any { it.text("id") == id }
} else true
