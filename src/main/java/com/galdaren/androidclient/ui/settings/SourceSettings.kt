/*
 * Renders the settings screens for local data sources (Notes, Contacts, Messages, Calendar,
 * Reminders and other toolsets) from the JSON snapshot in SettingsState.data. Each composable
 * reads child objects of that snapshot to decide which groups appear and what the rows show. Every
 * user change goes back through SettingsState methods (setting, update, action, confirm), tagged
 * with a section name, and the screen redraws from the snapshot the state holds next. Switch rows
 * pass !state.busy as their enabled flag. NotesSettings keeps per-account draft mailbox and role
 * values in local Compose state until a confirm or ensure action sends them.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.galdaren.androidclient.ui.ChoiceRow
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.strings
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr

import org.json.JSONObject

/**
 * Any type other than "notes" or "contacts" is treated as messages. The permission rows and the
 * Notes section below are drawn even when the source group itself is hidden.
 */
@Composable
fun SourceSettings(state: SettingsState, type: String) {
    val sources = state.data.child("sources")
    val permissions = state.data.child("permissions")
    // Each source is gated differently: notes by the native_notes_supported flag under notes,
    // contacts by exposes("appleContacts") on permissions, and messages by
    // exposesCapability("messages").
    val visible = when (type) {
        "notes" -> state.data.child("notes").optBoolean("native_notes_supported")
        "contacts" -> permissions.exposes("appleContacts")
        else -> permissions.exposesCapability("messages")
    }
    if (visible) {
        Group(tr(when (type) { "notes" -> "macOS Notes"; "contacts" -> "macOS Contacts"; else -> "SMS / iMessage" })) {
            // When consent is required, the Enabled switch below stays disabled until
            // contacts_ai_sharing_consent is true. For example, required=true and consent=false
            // disables it even when the state is not busy.
            val requiresAiConsent = type == "contacts" && sources.optBoolean("contacts_ai_sharing_consent_required")
            if (requiresAiConsent) {
                Text(tr("settings.contacts.ai_sharing.detail"))
                Text(sources.text("contacts_ai_provider_description"), style = MaterialTheme.typography.bodySmall)
                SettingSwitch(
                    state, "settings.contacts.ai_sharing.consent",
                    sources, "contacts_ai_sharing_consent", section = "sources",
                )
            }
            // The setting key is built from type, so "notes" writes notes_tools_enabled in the
            // "sources" section. The callback is remembered per state and type, so it is rebuilt
            // when either changes.
            SwitchRow(tr("Enabled"), sources.optBoolean("${type}_tools_enabled"), !state.busy &&
                (!requiresAiConsent || sources.optBoolean("contacts_ai_sharing_consent")),
                onCheckedChange = remember(state, type) { { checked -> state.setting("${type}_tools_enabled", checked, "sources") } })
            if (type == "messages") {
                // This switch can only change while messages_tools_enabled is on. Turning it on
                // writes true only from inside the confirm callback, while turning it off writes
                // false at once without asking.
                SwitchRow(tr("settings.foundation_section_view.allow_messages_without_confirmation"),
                sources.optBoolean("messages_send_without_confirmation_enabled"), !state.busy && sources.optBoolean("messages_tools_enabled"),
                onCheckedChange = remember(state) { { checked ->
                    if (checked) state.confirm("settings.foundation_section_view.allow_messages_without_confirmation", "settings.foundation_section_view.allow_messages_without_confirmation") {
                        state.setting("messages_send_without_confirmation_enabled", true, "sources")
                    } else state.setting("messages_send_without_confirmation_enabled", false, "sources")
                } })
            }
        }
    }
    // Messages needs two permission kinds, while notes and contacts need one each.
    PermissionSettings(state, when (type) { "notes" -> setOf("Automation: Notes"); "contacts" -> setOf("Contacts"); else -> setOf("Automation: Messages", "Full Disk Access") })
    if (type == "notes") NotesSettings(state)
}

/**
 * Covers IMAP-backed notes accounts and the native Notes default location, both sent as
 * "notes.imap.update", "notes.imap.refresh" or "notes.native.*" requests in the "notes" section.
 */
@Composable
internal fun NotesSettings(state: SettingsState) {
    val notes = state.data.child("notes")
    Group(tr("shared.settings.notes.title")) {
        // The global toggle sends only imap_notes_enabled and no account_id.
        SwitchRow(
            tr("shared.settings.notes.enabled"), notes.optBoolean("imap_notes_enabled"), !state.busy,
            onCheckedChange = remember(state) { { checked -> state.update("notes.imap.update", "notes", obj("imap_notes_enabled" to checked)) } },
        )
        Text(tr("shared.settings.notes.hint"), style = MaterialTheme.typography.bodySmall)
        if (notes.objects("imap_notes_accounts").isEmpty()) Text(tr("shared.settings.notes.no_accounts"))
    }
    notes.objects("imap_notes_accounts").forEach { account ->
        key(account.text("account_id")) {
            val accountId = account.text("account_id")
            // The MutableState objects are kept alongside the delegated vars because
            // notesImapUpdate receives the state holders themselves.
            val mailboxState = remember { mutableStateOf("") }; var mailbox by mailboxState
            val roleState = remember { mutableStateOf("mixed") }; var role by roleState
            Group(account.text("name")) {
                SwitchRow(
                    tr("shared.settings.notes.account_enabled"), account.optBoolean("enabled"), !state.busy,
                    onCheckedChange = remember(state, accountId) { { checked ->
                        state.update("notes.imap.update", "notes", obj("account_id" to accountId, "account_enabled" to checked))
                    } },
                )
                // The status label key comes from the account state, and a blank state falls back
                // to "unconfirmed". For example, "endpoint_changed" gives
                // shared.settings.notes.endpoint_changed.
                Text(tr("shared.settings.notes.${account.text("state").ifEmpty { "unconfirmed" }}"))
                if (account.text("state") == "endpoint_changed") {
                    // Rebinding also sends account_enabled=true, so the account ends up enabled
                    // after a rebind.
                    ActionButton("shared.settings.notes.rebind", state,
                        action = remember(state, accountId) { { state.update("notes.imap.update", "notes",
                            obj("account_id" to accountId, "rebind_endpoint" to true, "account_enabled" to true)) } })
                }
                // Refresh needs both the account and the global IMAP toggle on.
                ActionButton("shared.settings.notes.refresh", state, enabled = account.optBoolean("enabled") && notes.optBoolean("imap_notes_enabled"),
                    action = remember(state, accountId) { { state.action("notes.imap.refresh", "notes", obj("account_id" to accountId)) } })
                val inventory = state.data.child("inventory")
                // Inventory sits at the top level of the snapshot and is only used when its
                // account_id matches this account. Other accounts show no folder picker.
                if (inventory.text("account_id") == accountId) {
                    // Folders without a selectable flag count as selectable. Each mailbox name
                    // serves as both key and label, and picking one overwrites the same draft that
                    // the path field edits.
                    val folders = inventory.objects("folders").filter { it.optBoolean("selectable", true) }.associate { it.text("mailbox") to it.text("mailbox") }
                    if (folders.isNotEmpty()) ChoiceRow(tr("shared.settings.notes.existing_folder"), mailbox, folders) { mailbox = it }
                }
                DraftField("shared.settings.notes.path", mailbox, { mailbox = it })
                ChoiceRow(tr("shared.settings.notes.contents"), role, mapOf("mixed" to tr("shared.settings.notes.mixed"), "dedicated" to tr("shared.settings.notes.dedicated"))) { role = it }
                // Produces two buttons: confirm (ensure=false) and ensure (ensure=true). Both need
                // a non-blank mailbox plus account and global enablement. The lambda reads mailbox
                // through its delegate when invoked, so the confirm dialog gets the current draft
                // even though mailbox is not a remember key.
                listOf(false to "shared.settings.notes.confirm", true to "shared.settings.notes.ensure").forEach { (ensure, key) ->
                    ActionButton(key, state, enabled = mailbox.isNotBlank() && account.optBoolean("enabled") && notes.optBoolean("imap_notes_enabled"),
                        action = remember(state, key, accountId, ensure) {
                            { state.confirm(key, mailbox) { state.run { notesImapUpdate(accountId, ensure, mailboxState, roleState) } } }
                        })
                }
                account.objects("folders").forEach { folder ->
                    ValueRow(folder.text("mailbox"), tr("shared.settings.notes.${folder.text("state").ifEmpty { "unconfirmed" }}"))
                    // A folder can only become the default once its state is "confirmed" and its
                    // account is enabled. The default account id and mailbox are sent together.
                    ActionButton("shared.settings.notes.set_default", state, enabled = folder.text("state") == "confirmed" && account.optBoolean("enabled"),
                        action = remember(state, accountId, folder) {
                            { state.update("notes.imap.update", "notes", obj(
                                "imap_notes_default_account_id" to accountId,
                                "imap_notes_default_mailbox" to folder.text("mailbox"),
                            )) }
                        })
                }
            }
        }
    }
    // Clearing writes empty strings for both fields, and this group disappears once the account id
    // is empty.
    if (notes.text("imap_notes_default_account_id").isNotEmpty()) Group(tr("shared.settings.notes.default")) {
        ValueRow(notes.text("imap_notes_default_account_id"), notes.text("imap_notes_default_mailbox"))
        ActionButton("shared.settings.notes.clear_default", state,
            action = remember(state) { { state.update("notes.imap.update", "notes", obj(
                "imap_notes_default_account_id" to "", "imap_notes_default_mailbox" to "",
            )) } })
    }
    if (notes.optBoolean("native_notes_supported")) {
        Group(tr("shared.settings.notes.native_default")) {
            // The remember key is the snapshot value, so a local selection resets whenever the
            // stored default changes.
            var account by remember(notes.text("native_notes_default_account_id")) {
                mutableStateOf(notes.text("native_notes_default_account_id"))
            }
            var folder by remember(notes.text("native_notes_default_folder_id")) {
                mutableStateOf(notes.text("native_notes_default_folder_id"))
            }
            ActionButton("shared.settings.notes.native_refresh", state,
                action = remember(state) { { state.action("notes.native.refresh", "notes") } })
            val accounts = mapOf("" to tr("shared.settings.notes.system_default")) + notes.objects("native_notes_accounts")
                .associate { it.text("account_id") to it.text("name") }
            ChoiceRow(tr("shared.settings.notes.account"), account, accounts) {
                // Changing the account clears the folder, so a folder id from the previous account
                // is never saved with the new one.
                account = it
                folder = ""
            }
            val folders = notes.objects("native_notes_accounts")
                .firstOrNull { it.text("account_id") == account }?.objects("folders").orEmpty()
            ChoiceRow(tr("shared.settings.notes.folder"), folder, mapOf("" to tr("shared.settings.notes.select_folder")) + folders.associate {
                it.text("folder_id") to it.text("name")
            }) { folder = it }
            // Account and folder are saved together: both set or both cleared.
            ActionButton("shared.settings.notes.save_default", state, enabled = account.isEmpty() == folder.isEmpty(),
                action = remember(state, account, folder) {
                    { state.update("notes.native.update", "notes", obj(
                        "native_notes_default_account_id" to account,
                        "native_notes_default_folder_id" to folder,
                    )) }
                })
        }
    }
}

@Composable
fun NativeCalendarSettings(state: SettingsState) {
    // Runs nativeCalendarSettingsSync when this screen enters composition, and again only if the
    // state instance changes.
    LaunchedEffect(state) { state.run { nativeCalendarSettingsSync() } }
    val sources = state.data.child("local_sources")
    val permissions = state.data.child("permissions")
    if (permissions.exposes("appleCalendar")) Group(tr("macOS Calendar")) {
        // Calendar and reminder writes both use "local_sources.update" but with different section
        // names, local_sources_calendar_events and local_sources_reminders.
        SwitchRow(tr("Enabled"), sources.optBoolean("calendar_calendar_tools_enabled"), !state.busy,
            onCheckedChange = remember(state) { { checked -> state.update("local_sources.update", "local_sources_calendar_events", obj("calendar_calendar_tools_enabled" to checked)) } })
        // The refresh requests carry request_access=true.
        ActionButton("Refresh calendars", state,
            action = remember(state) { { state.action("calendar.refresh", "local_sources_calendar_events", obj("request_access" to true)) } })
        val calendars = sources.objects("macos_calendars")
        // Only writable calendars that are also enabled are offered, plus "" for the macOS
        // default, so a stored id outside that set has no matching option.
        ChoiceRow(tr("Default calendar for new events"),
            sources.text("default_macos_calendar_id"),
            mapOf("" to tr("macOS default")) + calendars.filter { it.optBoolean("allows_content_modifications") && it.optBoolean("enabled") }.associate { it.text("id") to it.text("title") },
            remember(state) { { value -> state.update("local_sources.update", "local_sources_calendar_events", obj("default_macos_calendar_id" to value)) } })
        // Each toggle sends a nested one-entry map, such as macos_calendars mapping one calendar
        // id to true.
        calendars.forEach { calendar ->
            SwitchRow(calendar.text("title"), calendar.optBoolean("enabled"), !state.busy,
                calendar.text("source_title"), remember(state, calendar) { { checked ->
                    state.update("local_sources.update", "local_sources_calendar_events", obj("macos_calendars" to obj(calendar.text("id") to checked)))
                } })
        }
    }
    if (permissions.exposes("appleReminders")) Group(tr("macOS Reminders")) {
        SwitchRow(tr("Enabled"), sources.optBoolean("calendar_reminder_tools_enabled"), !state.busy,
            onCheckedChange = remember(state) { { checked -> state.update("local_sources.update", "local_sources_reminders", obj("calendar_reminder_tools_enabled" to checked)) } })
        ActionButton("Refresh reminder lists", state,
            action = remember(state) { { state.action("calendar.refresh", "local_sources_reminders", obj("request_access" to true)) } })
        // Unlike calendars, reminder lists are filtered only by allows_content_modifications, not
        // by an enabled flag.
        ChoiceRow(tr("Default folder"), sources.text("default_reminder_list_id"),
            mapOf("" to tr("Use macOS setting")) + sources.objects("reminder_lists")
                .filter { it.optBoolean("allows_content_modifications") }
                .associate { it.text("id") to it.text("title") },
            remember(state) { { value -> state.update("local_sources.update", "local_sources_reminders", obj("default_reminder_list_id" to value)) } })
    }
    PermissionSettings(state, setOf("Calendars", "Reminders"))
}

@Composable
fun OtherServicesSettings(state: SettingsState) {
    val permissions = state.data.child("permissions")
    // Only capability groups or toolsets whose id is in this set are shown.
    val visibleToolsets = setOf(
        "skills", "calculator", "maps", "media", "browser", "terminal",
        "shell", "file", "macos",
    )
    // When permissions carries metadata_version, capability_groups and sources drive the screen.
    // Otherwise it falls back to toolsets under actions.
    if (permissions.has("metadata_version")) {
        // Locked and source_controlled groups are hidden. Each shown group gets its own permission
        // rows from permission_kinds, and "file" also adds Full Disk Access.
        permissions.objects("capability_groups")
            .filter { it.text("id") in visibleToolsets && !it.optBoolean("locked") && !it.optBoolean("source_controlled") }
            .forEach { group ->
                Group(group.text("title")) {
                    SwitchRow(group.text("title"), group.optBoolean("enabled"), !state.busy, group.text("detail"),
                        remember(state, group) { { enabled -> state.update("permissions.toolset.update", "permissions", obj("id" to group.text("id"), "enabled" to enabled)) } })
                }
                PermissionSettings(state, group.strings("permission_kinds").toSet() +
                    if (group.text("id") == "file") setOf("Full Disk Access") else emptySet())
            }
        // Only the source with id "health" is shown. Its switch writes under the key named by that
        // source's setting_key field.
        permissions.objects("sources")
            .filter { it.text("id") == "health" }
            .forEach { source ->
                Group(source.text("title")) {
                    SwitchRow(source.text("title"), source.optBoolean("enabled"), !state.busy, source.text("detail"),
                        remember(state, source) { { enabled -> state.update("local_sources.update", "permissions", obj(source.text("setting_key") to enabled)) } })
                }
            }
    }
    else Group(tr("Other services")) {
        // Here each toggle sends a one-entry toolsets map, id to enabled, through state.setting in
        // the "permissions" section.
        state.data.child("actions").objects("toolsets")
            .filter { it.text("id") in visibleToolsets && !it.optBoolean("locked") }
            .forEach { toolset ->
            SwitchRow(toolset.text("title"), toolset.optBoolean("enabled"), !state.busy, onCheckedChange = remember(state, toolset) { { enabled ->
                state.setting("toolsets", obj(toolset.text("id") to enabled), "permissions")
            } })
            }
    }
    // The browser confirmation mode is read from the browser child and saved as
    // browser_confirmation_mode under permissions.
    if (permissions.exposesCapability("browser")) Group(tr("Browser")) {
        SettingChoice(state, "settings.settings_view.browser_confirmations.18933fdf00", state.data.child("browser"), "confirmation_mode", "browser_confirmation_mode", "permissions")
    }
    // These two permission kinds are listed whichever branch above was taken.
    PermissionSettings(state, setOf("Local Network", "Notifications"))
}
