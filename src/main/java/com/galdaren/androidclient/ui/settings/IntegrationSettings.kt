/*
 * Builds the Compose settings screens for phone pairing, Home Assistant, saved passwords and
 * cards, backups, diagnostics and reusable workflows. Each screen reads JSON from
 * SettingsState.data and sends changes back through state.update, state.action, or state.run with
 * request. Edits are kept in remembered local state (AccountDraft or MutableState) and are sent
 * only when a button or switch fires. Destructive steps go through state.confirm, and their
 * payloads carry "confirmed" set to true. The diagnostics screen keeps polling its own
 * DiagnosticsState for as long as it stays in composition.
 */
package com.galdaren.androidclient.ui.settings

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.SegmentedControl
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ChoiceRow
import com.galdaren.androidclient.ui.ErrorNotice
import com.galdaren.androidclient.ui.NavRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.strings
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.tr
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the bridge switch and status, a pairing block, and the paired-device list. Every change is
 * sent under the "remote_iphone" section.
 */
@Composable
internal fun PhoneSettings(state: SettingsState) {
    val remote = state.data.child("remote")
    Group(tr("settings.settings_view.iphone_pairing.e93bbb3c34")) {
        // The payload carries only ios_bridge_enabled, and the row is inert while state.busy is
        // true.
        SwitchRow(
            tr("settings.settings_view.enable_iphone_app_pairing.4756f09fed"),
            remote.optBoolean("ios_bridge_enabled"),
            enabled = !state.busy,
        ) { enabled ->
            state.update(
                "remote.update",
                "remote_iphone",
                obj("ios_bridge_enabled" to enabled),
            )
        }
        ValueRow(tr("Status"), remote.text("ios_bridge_status"))
        val pairing = remote.child("ios_pairing_session")
        // The block depends on the code, not the URL. With a code but an empty pairing_url, the
        // code, an empty text line and the expiry still show, without a QR image.
        if (pairing.text("code").isNotEmpty()) {
            val url = pairing.text("pairing_url")
            val image =
                remember(url) {
                    if (url.isEmpty()) {
                        null
                    } else {
                        // Any exception from encoding or bitmap creation becomes null, and the
                        // Image below is then skipped.
                        runCatching {
                                val matrix =
                                    MultiFormatWriter()
                                        .encode(url, BarcodeFormat.QR_CODE, 512, 512)
                                val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
                                // Row-major pixel buffer: dark modules black, the rest white
                                val colors =
                                    IntArray(512 * 512) { index ->
                                        if (matrix[index % 512, index / 512]) Color.BLACK
                                        else Color.WHITE
                                    }
                                // The stride equals the width of 512. For example, buffer index
                                // 513 is column 513 % 512 = 1 and row 513 / 512 = 1, so it lands
                                // at pixel (1, 1).
                                bitmap.setPixels(colors, 0, 512, 0, 0, 512, 512)
                                bitmap.asImageBitmap()
                            }
                            .getOrNull()
                    }
                }
            if (image != null) {
                Image(
                    image,
                    contentDescription = tr("ios.server.settings.pairing_qr"),
                    modifier = Modifier.size(240.dp),
                )
            }
            ValueRow(tr("Pairing code"), pairing.text("code"))
            Text(url, style = MaterialTheme.typography.bodySmall)
            ValueRow(tr("subscription.valid_until"), pairing.text("expires_at"))
        }
        ActionButton(
            "settings.settings_view.create_pairing_qr.a74078f7e7",
            state,
        ) {
            // The block above renders only from state.data, so a new session appears there once
            // the data holds it.
            state.action("ios_pairing.start", "remote_iphone")
        }
    }
    Group(tr("Paired devices")) {
        // The empty notice and the list below read the same ios_devices array, so they never show
        // together.
        if (remote.objects("ios_devices").isEmpty()) {
            Text(tr("settings.settings_view.no_iphone_or_ipad_is_paired_yet.d8ad0144c2"))
        }
        // An unnamed device is labelled by its id, for example "#7". A missing id reads as 0
        // through optInt, giving "#0".
        remote.objects("ios_devices").forEach { device ->
            ValueRow(device.text("name").ifEmpty { "#${device.optInt("id")}" }, device.text("last_active_at"))
            ActionButton("Log out", state, destructive = true) {
                // The revoke request is sent only from the confirm callback and carries the device
                // id with confirmed set to true.
                state.confirm(
                    title = "Log out",
                    detail = device.text("name"),
                ) {
                    state.action(
                        "ios_device.revoke",
                        "remote_iphone",
                        obj("id" to device.optInt("id"), "confirmed" to true),
                    )
                }
            }
        }
    }
}

/**
 * An empty path shows the menu; any non-empty path renders the Home Assistant screen.
 */
@Composable
internal fun IntegrationSettings(state: SettingsState, path: List<String>, navigate: (String) -> Unit) {
    if (path.isEmpty()) Group {
        NavRow("Home Assistant") { navigate("integrations/homeAssistant") }
        // The MCP row appears only when capability is exactly "mcp_remote_settings_v1" and
        // liveSnapshots is true.
        if (state.data.text("capability") == "mcp_remote_settings_v1" && state.data.optBoolean("liveSnapshots")) NavRow("MCP") { navigate("integrations/mcp") }
    }
    else HomeAssistantSettings(state)
}

/**
 * Two tabs, pairing and allowed entities. The chosen tab is local remembered state, so it starts
 * at 0 again whenever this composable re-enters composition.
 */
@Composable
internal fun HomeAssistantSettings(state: SettingsState) {
    val home = state.data.child("home_assistant")
    val selectedTab = remember { mutableIntStateOf(0) }
    val tabs = listOf(tr("Pairing"), tr("Allowed entities"))
    SegmentedControl(selectedTab.intValue, tabs) { selectedTab.intValue = it }
    if (selectedTab.intValue == 0) {
        // This remember has no key, so the draft is built from home once per entry into this
        // branch. Later changes to home do not refresh the fields until the tab is left and
        // reopened.
        val draft = remember { AccountDraft(home) }
        Group("Home Assistant") {
            DraftText(draft, "base_url", "Home Assistant address")
            SavedSecret(state, draft, "token", "Home Assistant access key", home.optBoolean("token_saved"), "home_assistant_token")
            // The label follows the host's configured flag, not the draft, so it changes only
            // after the data reloads.
            ValueRow(tr("Connection"), tr(if (home.optBoolean("configured")) "Configured" else "Missing URL or token"))
            // The button is disabled until base_url holds non-blank text.
            ActionButton(
                "settings.foundation_section_view.save_and_test_connection.3a2f6b8d91",
                state,
                enabled = draft.text("base_url").isNotBlank(),
            ) {
                state.run {
                    // A token typed or loaded into the field reaches the host through pairing first,
                    // which clears the field; a blank one is left out, which keeps the saved token.
                    if (draft.text("token").isNotBlank()) pairHomeAssistant(this, draft)
                    // The save payload carries only base_url; the token never travels in it.
                    request("home_assistant.save", draft.payload(listOf("base_url")))
                }
            }
        }
    } else {
        // The three filters live only in this branch, so switching tabs resets them to empty and
        // false.
        val query = remember { mutableStateOf("") }
        val domain = remember { mutableStateOf("") }
        val hidden = remember { mutableStateOf(false) }
        // Keyed on the tab index, and this branch exists only off tab 0, so entities load once per
        // entry into this tab. Editing the filters does not reload until Load entities is pressed.
        LaunchedEffect(selectedTab.intValue) { state.homeAssistantLoad(query, domain, hidden) }
        Group(tr("Allowed entities"), homeAssistantSettingsContent(home, state, query, domain, hidden))
        // Each entity gets its own group, titled by display_name and falling back to entity_id
        // when that is empty.
        home.objects("entities").forEach { entity ->
            Group(entity.text("display_name").ifEmpty { entity.text("entity_id") }) {
                ValueRow(entity.text("entity_id"), entity.text("state"))
                SwitchRow(tr("Read"), entity.optBoolean("read_enabled"), enabled = !state.busy) {
                    // Only read_enabled is sent, so the entity's control setting is left as it is.
                    state.update("home_assistant.entity.update", "home_assistant_entities", obj("entity_id" to entity.text("entity_id"), "read_enabled" to it))
                }
                SwitchRow(tr("Control"), entity.optBoolean("control_enabled"), enabled = !state.busy) {
                    // Turning Control on forces read access on: with read false, switching Control
                    // on sends read_enabled true and control_enabled true. Switching Control off
                    // keeps the current read value.
                    state.update("home_assistant.entity.update", "home_assistant_entities", obj("entity_id" to entity.text("entity_id"), "read_enabled" to (it || entity.optBoolean("read_enabled")), "control_enabled" to it))
                }
            }
        }
    }
}

/**
 * Sends mac_integrations.get for the home_assistant_entities section with entities included,
 * passing the query, domain and hidden filters.
 */
internal fun SettingsState.homeAssistantLoad(query: MutableState<String>, domain: MutableState<String>, hidden: MutableState<Boolean>) {
    run {
        // The filters are read from the current state values at each call, so Load entities
        // sends whatever is typed at that moment.
        request("mac_integrations.get", obj("section" to "home_assistant_entities", "home_assistant_include_entities" to true, "home_assistant_query" to query.value, "home_assistant_domain" to domain.value, "home_assistant_include_hidden" to hidden.value))
    }
}

/**
 * An empty path lists saved items. Otherwise the first path segment is an item id or "new", and
 * subpage "secret" swaps the editor for its secret fields.
 */
@Composable
internal fun CredentialSettings(state: SettingsState, path: List<String>, navigate: (String) -> Unit) {
    val source = state.data.child("secure_credentials")
    if (path.isEmpty()) {
        val advanced = state.data.child("advanced")
        Group(tr("Passwords and access keys")) {
            SettingChoice(state, "Storage", advanced, "secret_storage_mode", section = "password_storage", optionsKey = "secret_storage_options")
            if (advanced.text("secret_storage_warning").isNotEmpty()) Text(advanced.text("secret_storage_warning"), style = MaterialTheme.typography.bodySmall)
        }
        Group(tr("Saved items")) {
            // Each row routes to passwords/<id> and shows the item's domains joined by commas.
            source.objects("items").forEach { item ->
                NavRow(item.text("description"), value = item.strings("domains").joinToString(", "), onClick = { navigate("passwords/${item.text("id")}") })
            }
            NavRow(tr("Add saved item"), onClick = { navigate("passwords/new") })
        }
        // This return keeps the list from falling through into the editor code below.
        return
    }

    // Only the first path segment is used. If ids repeat, the first matching item wins.
    val item = source.objects("items").firstOrNull { it.text("id") == path.first() }
    // An unknown id shows the unavailable notice; "new" is the one segment allowed without a
    // matching item.
    if (item == null && path.first() != "new") {
        Text(tr("shared.notification.result_unavailable"))
        return
    }
    // A new item starts from an empty object plus kind "password". Because remember is unkeyed,
    // the draft stays fixed while this editor remains composed.
    val draft = remember { AccountDraft(item ?: JSONObject(), obj("kind" to "password")) }
    // Domains are edited as a single comma-separated string and split only on save.
    val domains = remember { mutableStateOf(item?.strings("domains")?.joinToString(", ").orEmpty()) }
    // Runs after each successful composition; a new item falls back to the add-item title key.
    SideEffect { state.pageTitle = item?.text("description") ?: "ios.add_saved_item.aef6fd514c" }
    // The secret subpage shows card number, expiry and CVC for kind "card", and a single password
    // field for every other kind.
    if (state.subpage == "secret") {
        Group(tr(if (draft.text("kind") == "card") "Payment card" else "Password")) {
            val fields = if (draft.text("kind") == "card") {
                listOf("card_number" to "Card number", "card_expiry" to "ios.expiry.ba8f571e0f", "card_cvc" to "CVC")
            } else {
                listOf("password" to "Password")
            }
            // Each draft key is mapped to the short field name passed on, such as card_cvc to
            // "cvc". item != null is passed as the saved flag.
            fields.forEach { (key, label) -> SavedSecret(state, draft, key, label, item != null, "secure_credential", draft.text("id"), when (key) {
                "card_number" -> "number"
                "card_expiry" -> "expiry"
                "card_cvc" -> "cvc"
                else -> "password"
            }) }
        }
        return
    }
    Group(tr("Item")) {
        ChoiceRow(
            tr("Type"),
            draft.text("kind"),
            source.choices("kind_options").ifEmpty { mapOf("password" to tr("Password"), "card" to tr("Payment card")) },
        ) { if (!state.busy) draft.fields["kind"] = it }
        DraftText(draft, "description", "Description")
        DraftField("ios.allowed_domains_separated_by_commas.071e5801da", domains.value, { domains.value = it })
    }
    Group(tr("ios.secret.f4e7a8740d")) {
        NavRow(tr("ios.secret.f4e7a8740d"), value = tr(if (draft.text("kind") == "card") "Payment card" else "Password"), onClick = { state.openSubpage("secret", "ios.secret.f4e7a8740d") })
    }
    Group {
        ActionButton("Save", state, enabled = draft.text("description").isNotBlank()) {
            val payload = draft.payload(listOf("kind", "description"))
            // Entries are trimmed and blanks dropped, so " a.com, ,b.org " becomes ["a.com",
            // "b.org"].
            payload.put("domains", JSONArray(domains.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
            // All four secret keys are always put, whatever the kind, each with the draft's
            // current text.
            listOf("password", "card_number", "card_expiry", "card_cvc").forEach { payload.put(it, draft.text(it)) }
            // The trailing block clears the four secret fields. For a new item it also returns to
            // the list, since there is no id to stay on.
            state.update("secure_credential.upsert", "secure_credentials", payload) { draft.clear("password", "card_number", "card_expiry", "card_cvc"); if (item == null) navigate("passwords") }
        }
        if (item != null) {
            // Delete exists only for stored items and returns to the list afterwards.
            DeleteAccount(state, "secure_credential", item, "secure_credentials") { navigate("passwords") }
        }
    }
}

@Composable
internal fun BackupSettings(state: SettingsState) {
    val backup = state.data.child("backup")
    Group(tr("Backup")) {
        ValueRow(tr("Backups"), backup.optInt("count").toString())
        // The latest-backup row is shown only when the latest entry has a non-empty name.
        if (backup.child("latest").text("name").isNotEmpty()) ValueRow(tr("Latest backup"), backup.child("latest").text("name"))
        ActionButton("Create backup", state) {
            // Creation is sent only after the warning is confirmed, and the payload carries
            // confirmed set to true.
            state.confirm(
                "Create backup",
                "settings.settings_view.this_makes_galdaren_data_more_sensitive_anyone_with.26fc66f37d",
            ) { state.action("backup.create", "backup", obj("confirmed" to true)) }
        }
        // The button is disabled when count is 0 or missing, since optInt reads a missing count as
        // 0.
        ActionButton("Verify latest", state, enabled = backup.optInt("count") > 0) {
            state.action("backup.verify_latest", "backup")
        }
    }
    backup.objects("items").forEach { item ->
        Group(item.text("name")) {
            Text(item.text("path"), style = MaterialTheme.typography.bodySmall)
            ActionButton("Verify", state) { state.action("backup.verify", "backup", obj("path" to item.text("path"))) }
            // The restore targets the backup by its path and is sent only from the confirm
            // callback.
            ActionButton("Restore backup", state, destructive = true) {
                state.confirm(
                    "Restore backup",
                    "ios.galdaren_will_create_a_safety_backup_first_then_replace_local_m.b54135c359",
                ) {
                    state.action("backup.restore", "backup", obj("path" to item.text("path"), "confirmed" to true))
                }
            }
        }
    }
}

/**
 * Shows diagnostics capture, its status and errors, with refresh and run buttons; all loading goes
 * through a DiagnosticsState built over state.controller.
 */
@Composable
internal fun DiagnosticsSettings(state: SettingsState) {
    val coroutineScope = rememberCoroutineScope()
    // A new DiagnosticsState is made only when the state instance changes, which also restarts the
    // polling effect below.
    val diagnostics = remember(state) { DiagnosticsState(state.controller) }
    // The effect loads once at start, then reloads after each pollDelayMillis wait. The delay is
    // read on every pass, and the loop stops when the composable leaves or diagnostics changes.
    LaunchedEffect(diagnostics) {
        diagnostics.load()
        while (true) {
            delay(diagnostics.pollDelayMillis)
            diagnostics.load()
        }
    }
    val snapshot = diagnostics.snapshot
    Group(tr("shared.diagnostics.title")) {
        SwitchRow(
            tr("shared.diagnostics.capture"),
            snapshot?.optBoolean("enabled") == true,
            enabled = diagnostics.canChange,
        ) { enabled -> coroutineScope.launch { setDiagnosticsEnabled(diagnostics, enabled) } }
        Text(tr("shared.diagnostics.capture_detail"), style = MaterialTheme.typography.bodySmall)
        // The progress bar shows while either the local operation or the snapshot reports busy.
        if (diagnostics.busy || snapshot?.optBoolean("busy") == true) LinearProgressIndicator()
        if (snapshot != null && !diagnostics.outcomeUnknown) {
            // "updating" is shown as "running"; an idle wait without pending maintenance is "deferred"
            val phase = snapshot.text("phase").let { value ->
                when (value) {
                    "waiting" -> if (snapshot.text("pending_maintenance_id").isEmpty() && !snapshot.optBoolean("busy")) "deferred" else "waiting"
                    "updating", "running" -> "running"
                    else -> value
                }
            }
            // The translation key is built from the phase, for example shared.diagnostics.running.
            // Idle shows no status row.
            if (phase != "idle") ValueRow(tr("Status"), tr("shared.diagnostics.$phase"))
            snapshot.text("error").takeIf(String::isNotEmpty)?.let { ErrorNotice(it) }
        }
        // While the outcome is unknown, the snapshot status and error above are hidden and only
        // this notice is shown.
        if (diagnostics.outcomeUnknown) ErrorNotice(tr("ios.remote_settings.operation_unconfirmed"))
        diagnostics.error?.let { ErrorNotice(tr(it)) }
        TextButton(
            onClick = { coroutineScope.launch { loadDiagnostics(diagnostics) } },
            enabled = diagnostics.canChange,
        ) { Text(tr("common.refresh")) }
        // Run is gated only by busy, while Refresh needs canChange.
        TextButton(
            onClick = { coroutineScope.launch { clearDiagnostics(diagnostics) } },
            enabled = !diagnostics.busy,
        ) { Text(tr("shared.diagnostics.run")) }
    }
}

/**
 * A list of workflows opens into an editor for one of them. The selected skill, its draft text and
 * its base revision are all local remembered state, so nothing persists once the composable
 * leaves.
 */
@Composable
internal fun WorkflowSettings(state: SettingsState) {
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val draft = remember { mutableStateOf("") }
    val baseRevision = remember { mutableLongStateOf(0L) }
    val skill = selected.value
    if (skill == null) {
        Group(tr("settings.settings_view.reusable_workflows.531a757638")) {
            state.data.objects("skills").forEach { item ->
                NavRow(item.text("name"), value = item.text("description"), onClick = {
                    state.run {
                        // Opening a workflow copies its content and revision at that moment. The
                        // revision is later sent as base_revision with both save and archive.
                        draft.value = item.text("content")
                        // A missing revision reads as 0 through optLong.
                        baseRevision.longValue = item.optLong("revision")
                        selected.value = item
                    }
                })
            }
        }
    } else {
        Group(skill.text("name")) {
            DraftField(
                "Instructions",
                draft.value,
                { draft.value = it },
                multiline = true,
                enabled = !state.busy && !skill.optBoolean("is_read_only"),
            )
            if (!skill.optBoolean("is_read_only")) {
                // Save is enabled only when the draft differs from the loaded content.
                ActionButton("Save", state, enabled = draft.value != skill.text("content")) {
                    state.run {
                        request("skills.update", obj("name" to skill.text("name"), "content" to draft.value, "base_revision" to baseRevision.longValue))
                        // The editor closes right after the request call, inside the same run
                        // block.
                        selected.value = null
                    }
                }
                // Archive is allowed only when there are no unsaved edits, and it still asks for
                // confirmation.
                ActionButton("Archive", state, destructive = true, enabled = draft.value == skill.text("content")) {
                    state.confirm("Archive", skill.text("name")) {
                        state.run {
                            request("skills.archive", obj("name" to skill.text("name"), "base_revision" to baseRevision.longValue))
                            selected.value = null
                        }
                    }
                }
            }
            ActionButton("Close", state) {
                // Confirmation is asked only when the draft differs from the content. Otherwise
                // Close returns to the list at once.
                if (draft.value != skill.text("content")) state.confirm("Discard changes", skill.text("name")) { selected.value = null } else selected.value = null
            }
        }
    }
}
