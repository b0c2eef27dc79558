/*
 * Renders the settings screens for email accounts, CalDAV and CardDAV accounts, and subscribed
 * calendars as Compose forms. Each screen reads server-supplied JSON from state.data and picks a
 * view from the path list and state.subpage. DraftText, DraftSwitch and SavedSecret write edits
 * into an AccountDraft's fields map. Saving sends draft.payload through state.update or a
 * state.run helper, then clears secrets and navigates. The draft is remembered before the subpage
 * switch, so the IMAP, SMTP, server and login subpages edit the same draft that the main page
 * later saves.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

import com.galdaren.androidclient.ui.ChoiceRow
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.NavRow
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr

import java.util.UUID

import org.json.JSONObject

/**
 * Non-secret keys that email.upsert sends through draft.payload. The keys in emailSecrets go in
 * the payload's secret list and are cleared from the draft once the save succeeds.
 */
val emailFields = listOf(
    "name", "kind", "email_address",
    "imap_host", "imap_port", "imap_username", "imap_use_tls",
    "smtp_host", "smtp_port", "smtp_username", "smtp_use_tls", "smtp_from_address",
    "gmail_user_email", "gmail_oauth_client_id", "set_default",
)
val emailSecrets = listOf("imap_password", "smtp_password", "gmail_oauth_client_secret")

/**
 * Reads the value with draft.text(key) and writes every edit back into draft.fields. Only the
 * card_expiry key goes through formatCardExpiry, on each keystroke, so that field always holds the
 * normalised text.
 */
@Composable
fun DraftText(
    draft: AccountDraft, key: String, label: String,
    secret: Boolean = false, numeric: Boolean = false, multiline: Boolean = false,
) = DraftField(
    label, draft.text(key),
    { draft.fields[key] = if (key == "card_expiry") formatCardExpiry(it) else it },
    secret, multiline, numeric = numeric,
)

/** Normalises card expiry input to the MM/YY form. */
fun formatCardExpiry(raw: String): String {
    // Only the first '/', '.' or '-' counts as the separator. Any later separators simply fall
    // into the year part, where non-digits are dropped.
    val value = raw.trim()
    val separator = value.indexOfFirst { it == '/' || it == '.' || it == '-' }
    if (separator >= 0) {
        val month = value.substring(0, separator).filter(Char::isDigit).take(2)
        val year = value.substring(separator + 1).filter(Char::isDigit)
        // With no digits before the separator, the text falls back to a plain digit run, e.g.
        // "/25" becomes "25".
        if (month.isEmpty()) return value.filter(Char::isDigit).take(4)
        // A one-digit month is padded only after some year digit exists. So "3/" stays "3/" while
        // typing, and "3/2" becomes "03/2".
        val paddedMonth = if (month.length == 1 && year.isNotEmpty()) "0$month" else month
        // A four-digit year starting with 20 or 19 keeps its last two digits, e.g. "3/2027" gives
        // "03/27". Any other year keeps its first two digits, e.g. "12/2512" gives "12/25".
        val compactYear = when {
            year.length == 4 && (year.startsWith("20") || year.startsWith("19")) -> year.takeLast(2)
            else -> year.take(2)
        }
        return "$paddedMonth/$compactYear"
    }
    // Without a separator, up to four digits are split after the month. "1225" gives "12/25", "12"
    // gives "12/" and "1" stays "1".
    val digits = value.filter(Char::isDigit).take(4)
    return if (digits.length >= 2) digits.take(2) + "/" + digits.drop(2) else digits
}

/**
 * The switch is disabled while LocalSettingsBusy is true, and each toggle stores the Boolean
 * directly in draft.fields.
 */
@Composable
fun DraftSwitch(draft: AccountDraft, key: String, label: String) =
    SwitchRow(label.tr(), draft.bool(key), enabled = !LocalSettingsBusy.current) { draft.fields[key] = it }

/** Secret text field; when a value is already saved, offers a button that loads it into the field. */
@Composable
fun SavedSecret(
    state: SettingsState, draft: AccountDraft, key: String, label: String,
    saved: Boolean, kind: String, accountId: String = "", extra: String = "",
) {
    DraftText(draft, key, label, secret = true)
    // The translated label replaces the {0} placeholder in the translated button text.
    val revealLabel = "settings.secret_field.show".tr().replace("{0}", label.tr())
    // The button appears only when the caller reports a stored value. loadSavedSecret runs inside
    // state.run with the kind, accountId and extra that identify the secret, plus this field's
    // draft and key.
    if (saved) ActionButton(revealLabel, state) {
        state.run {
            loadSavedSecret(kind, accountId, extra, draft, key)
        }
    }
}

@Composable
fun EmailSettings(state: SettingsState, path: List<String>, navigate: (String) -> Unit) {
    val email = state.data.child("email")
    // An empty path shows the account list. Every other path names a sub-screen: mail, oauth, an
    // account id, or new.
    if (path.isEmpty()) {
        Group("Accounts".tr()) {
            // The native mail entry appears only when the permissions object exposes appleMail.
            if (state.data.child("permissions").exposes("appleMail")) {
                NavRow("macOS Mail".tr(), onClick = { navigate("email/mail") })
            }
            email.objects("accounts").forEach { account ->
                val id = account.text("id")
                NavRow(
                    account.text("display_name"), value = account.text("email_address"),
                    onClick = { navigate("email/$id") },
                )
            }
            NavRow("Add email account".tr(), onClick = { navigate("email/new") })
            NavRow("Google OAuth") { navigate("email/oauth") }
        }
        return
    }
    if (path.first() == "mail") {
        LocalMailSettings(state)
        return
    }
    if (path.first() == "oauth") {
        GoogleOAuthSettings(state, email)
        return
    }
    // An id matching no account shows the unavailable message unless it is "new", which opens an
    // empty form.
    val account = email.objects("accounts").find { it.text("id") == path.first() }
    if (account == null && path.first() != "new") {
        Text("settings.ai_media.unavailable".tr())
        return
    }
    // The draft is keyed on the account id, so opening another account builds a fresh draft. It
    // pairs the account JSON, or an empty object for a new account, with IMAP/SMTP defaults: ports
    // 993 and 587 with TLS on.
    val draft = remember(account?.text("id")) {
        AccountDraft(account ?: JSONObject(), obj(
            "kind" to "imapSMTP", "imap_port" to "993", "smtp_port" to "587",
            "imap_use_tls" to true, "smtp_use_tls" to true,
            "set_default" to (account?.optBoolean("selected") ?: false),
        ))
    }
    // Runs after each successful composition. A new account gets a fixed key as its title instead
    // of a display name.
    SideEffect { state.pageTitle = account?.text("display_name") ?: "ios.add_email_account.4af5434163" }
    // Each named subpage renders only its own group and returns early. A null or unknown subpage
    // falls through to the main form.
    when (state.subpage) {
        "googleOAuth" -> {
            GoogleOAuthSettings(state, email)
            return
        }
        "gmail" -> {
            Group("Gmail API") {
                DraftText(draft, "gmail_user_email", "Gmail user email")
                DraftText(draft, "gmail_oauth_client_id", "ios.custom_oauth_client_id.ba3eed347c")
                SavedSecret(
                    state, draft, "gmail_oauth_client_secret",
                    "ios.custom_oauth_client_secret.dbf9707e28",
                    account?.optBoolean("gmail_oauth_client_secret_saved") == true,
                    "email_gmail_oauth_client_secret",
                    draft.text("id"),
                )
            }
            Group {
                NavRow(
                    "Google OAuth",
                    value = (if (email.optBoolean("google_oauth_configured")) "Configured" else "Not configured").tr(),
                    onClick = { state.openSubpage("googleOAuth", "Google OAuth") },
                )
            }
            return
        }
        "imap", "smtp" -> {
            // The branch only matches "imap" or "smtp", so the prefix builds keys such as
            // imap_host or smtp_port.
            val prefix = state.subpage!!
            Group(prefix.uppercase()) {
                DraftText(draft, "${prefix}_host", "Server address")
                DraftText(draft, "${prefix}_port", "Port", numeric = true)
                DraftText(draft, "${prefix}_username", "Username")
                DraftSwitch(draft, "${prefix}_use_tls", "Use secure connection")
                if (prefix == "smtp") DraftText(draft, "smtp_from_address", "From address")
                // The secret kind becomes email_imap_password or email_smtp_password, scoped by
                // the draft's id.
                SavedSecret(
                    state, draft, "${prefix}_password",
                    "Password", account?.optBoolean("${prefix}_password_saved") == true,
                    "email_${prefix}_password", draft.text("id"),
                )
            }
            return
        }
    }
    Group("Account".tr()) {
        // Choices come from account_kind_options. When the server sends none, the two built-in
        // kinds are offered, and changes are ignored while state.busy is true.
        ChoiceRow(
            "Type".tr(),
            draft.text("kind"),
            email.choices("account_kind_options").ifEmpty {
                mapOf("imapSMTP" to "IMAP / SMTP", "gmail" to "Gmail")
            },
        ) { if (!state.busy) draft.fields["kind"] = it }
        DraftText(draft, "name", "Name")
        DraftText(draft, "email_address", "Email address")
    }
    Group("Connection".tr()) {
        // A Gmail account links to one API subpage. Any other kind links to the IMAP and SMTP
        // subpages, showing each host or "Not set".
        if (draft.text("kind") == "gmail") {
            NavRow(
                "Gmail API", value = draft.text("gmail_user_email"),
                onClick = { state.openSubpage("gmail", "Gmail API") },
            )
        } else {
            listOf("imap" to "IMAP", "smtp" to "SMTP").forEach { (key, label) ->
                NavRow(
                    label, value = draft.text("${key}_host").ifBlank { "Not set".tr() },
                    onClick = { state.openSubpage(key, label) },
                )
            }
        }
    }
    Group("settings.email_accounts_view.default_sending.66a8926b37".tr()) {
        // The default-sending rows exist only for saved accounts, because only they carry
        // selected_as_tool_default and tool_account_id.
        account?.let {
            ValueRow(
                "Default sending source".tr(),
                (if (it.optBoolean("selected_as_tool_default")) "Yes" else "No").tr(),
            )
            if (!it.optBoolean("selected_as_tool_default")) {
                // The button stays disabled while the account has an empty tool_account_id, since
                // that id is what the select call sends.
                ActionButton(
                    "ios.server.settings.set_default_sending", state,
                    enabled = it.text("tool_account_id").isNotEmpty(),
                ) {
                    state.update("email.tool_account.select", "local_sources_mail", obj("id" to it.text("tool_account_id")))
                }
            }
        }
        DraftSwitch(draft, "set_default", "ios.server.ui.select_after_save")
        Text(
            "ios.server.settings.email_selection_detail".tr(),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Group {
        // Saving needs a non-blank name. For any kind other than gmail, both ports must also parse
        // into 1..65535: "993" and "587" pass, while "" (read as 0) or "70000" keep the button
        // disabled.
        ActionButton(
            if (account == null) "Add account" else "Save account",
            state,
            enabled = draft.text("name").isNotBlank() &&
                (draft.text("kind") == "gmail" || listOf("imap_port", "smtp_port").all {
                    (draft.text(it).toIntOrNull() ?: 0) in 1..65535
                }),
        ) {
            // On success the callback wipes the secret fields from the draft. For a new account it
            // also returns to the email list.
            state.update("email.upsert", "email", draft.payload(emailFields, emailSecrets)) {
                draft.clear(*emailSecrets.toTypedArray())
                if (account == null) navigate("email")
            }
        }
        // Deleting uses the email operation and response namespace, then returns to the list.
        if (account != null) DeleteAccount(state, "email", account, "email") { navigate("email") }
    }
}

@Composable
private fun GoogleOAuthSettings(state: SettingsState, email: JSONObject) {
    // Keyed on state, so this draft is built once from the email namespace and reused across
    // recompositions with the same SettingsState.
    val draft = remember(state) { AccountDraft(email) }
    Group("Google OAuth") {
        DraftText(draft, "google_oauth_client_id", "ios.google_oauth_client_id.d6ee1b0b18")
        SavedSecret(
            state, draft, "google_oauth_client_secret",
            "Client secret", email.optBoolean("google_oauth_client_secret_saved"),
            "google_oauth_client_secret",
        )
        ValueRow("Status".tr(), (if (email.optBoolean("google_oauth_configured")) "Configured" else "Not configured").tr())
        // Sends only the client id as a field and the client secret as a secret, and clears the
        // secret after success.
        ActionButton("Save Google settings", state) {
            state.update(
                "email.oauth.update", "email",
                draft.payload(listOf("google_oauth_client_id"), listOf("google_oauth_client_secret")),
            ) { draft.clear("google_oauth_client_secret") }
        }
    }
}

@Composable
fun DeleteAccount(
    state: SettingsState, operation: String, account: JSONObject,
    response: String, done: () -> Unit,
) {
    ActionButton("Delete", state, destructive = true) {
        // The confirmation falls back to the name field when display_name is empty.
        val name = account.text("display_name").ifEmpty { account.text("name") }
        // Nothing is sent until the user confirms. The request then carries confirmed=true, and
        // done is passed along to state.update.
        state.confirm("Delete", name) {
            state.update(
                "$operation.delete", response, obj("id" to account.text("id"), "confirmed" to true), done,
            )
        }
    }
}

@Composable
internal fun LocalMailSettings(state: SettingsState) {
    // Unlike the account forms, this screen keeps no draft: every toggle or choice sends its own
    // update at once.
    val mail = state.data.child("local_sources")
    Group("macOS Mail".tr()) {
        SwitchRow(
            "Allow Galdaren to use macOS Mail".tr(),
            mail.optBoolean("mail_app_tools_enabled"),
            enabled = !state.busy,
        ) { state.update("local_sources.update", "local_sources_mail", obj("mail_app_tools_enabled" to it)) }
        val identities = mail.objects("sending_identities")
        // Maps tool_account_id to display_name. If two identities share an id, the later one wins,
        // and the choice row is hidden when the map is empty.
        val options = identities.associate { it.text("tool_account_id") to it.text("display_name") }
        if (options.isNotEmpty()) {
            ChoiceRow("Default sending source".tr(), mail.text("default_email_tool_account_id"), options) {
                state.update("email.tool_account.select", "local_sources_mail", obj("id" to it))
            }
        }
        mail.objects("mailboxes").forEach { mailbox ->
            SwitchRow(
                "${mailbox.text("account_name")} / ${mailbox.text("mailbox_name")}",
                mailbox.optBoolean("enabled"), enabled = !state.busy,
            ) {
                // Only the toggled mailbox is sent, nested under mailboxes by its id.
                state.update(
                    "local_sources.update", "local_sources_mail",
                    obj("mailboxes" to obj(mailbox.text("id") to it)),
                )
            }
        }
        ActionButton("Refresh mailboxes", state) { state.action("mail.refresh", "local_sources_mail") }
    }
    // Limits the permission list to the mail automation entry.
    PermissionSettings(state, setOf("Automation: Mail"))
}

@Composable
fun CalendarContactSettings(
    state: SettingsState, root: String, path: List<String>, navigate: (String) -> Unit,
) {
    // A root of "contacts" selects carddav, and any other root selects caldav.
    val type = if (root == "contacts") "carddav" else "caldav"
    val namespace = state.data.child(type)
    if (path.isEmpty()) {
        Group("Accounts".tr()) {
            val nativePermission = if (root == "contacts") "appleContacts" else "appleCalendar"
            // Contacts need the contacts permission. The calendar root shows its native entry when
            // either the calendar or the reminders permission is exposed.
            if (state.data.child("permissions").exposes(nativePermission) ||
                (root == "calendar" && state.data.child("permissions").exposes("appleReminders"))
            ) {
                NavRow(
                    (if (root == "contacts") "macOS Contacts" else "Calendar and reminders").tr(),
                    onClick = { navigate("$root/native") },
                )
            }
            namespace.objects("accounts").forEach { account ->
                val id = account.text("id")
                NavRow(
                    account.text("display_name"), value = account.text("base_url"),
                    onClick = { navigate("$root/$id") },
                )
            }
            NavRow("Add account".tr(), onClick = { navigate("$root/new") })
        }
        // Subscribed ICS calendars are listed only under the calendar root.
        if (root == "calendar") {
            Group("settings.foundation_section_view.subscribed_ics_calendar.716cb9a0b4".tr()) {
                namespace.objects("subscribed_accounts").forEach { subscription ->
                    val id = subscription.text("id")
                    NavRow(
                        subscription.text("display_name"), value = subscription.text("url"),
                        onClick = { navigate("calendar/subscribed/$id") },
                    )
                }
                NavRow("settings.foundation_section_view.subscribed_ics_calendar.716cb9a0b4".tr()) {
                    navigate("calendar/subscribed/new")
                }
            }
        }
        return
    }
    if (path.first() == "native") {
        if (root == "contacts") SourceSettings(state, "contacts") else NativeCalendarSettings(state)
        return
    }
    if (path.first() == "subscribed") {
        // The second path segment is the subscription id. A missing segment means a new
        // subscription.
        SubscribedCalendarSettings(state, path.getOrElse(1) { "new" }, navigate)
        return
    }
    val account = namespace.objects("accounts").find { it.text("id") == path.first() }
    if (account == null && path.first() != "new") {
        Text("settings.ai_media.unavailable".tr())
        return
    }
    // The draft starts with basic authentication on, and set_default copies the account's selected
    // flag.
    val draft = remember {
        AccountDraft(account ?: JSONObject(), obj("use_basic_auth" to true, "set_default" to (account?.optBoolean("selected") ?: false)))
    }
    // CardDAV and CalDAV store the remote path under different keys. The server subpage and the
    // template both use this name.
    val remoteField = if (type == "carddav") "address_book_path" else "calendar_path"
    SideEffect {
        state.pageTitle = account?.text("display_name") ?: if (type == "carddav") {
            "settings.foundation_section_view.add_carddav_account.488db1ed45"
        } else {
            "settings.foundation_section_view.add_caldav_account.cd17687e42"
        }
    }
    // The server and login subpages render only their groups and return. The main form shows
    // otherwise.
    when (state.subpage) {
        "server" -> {
            Group("Server address".tr()) {
                DraftText(draft, "base_url", "Server address")
                DraftText(draft, remoteField, if (type == "carddav") "Address book address" else "Calendar address")
                DraftText(draft, "principal_path", "Principal path")
            }
            return
        }
        "login" -> {
            Group("Login".tr()) {
                DraftText(draft, "username", "Username")
                DraftSwitch(draft, "use_basic_auth", "Use basic authentication")
                SavedSecret(
                    state, draft, "password", "Password or app access key",
                    account?.optBoolean("password_saved") == true,
                    "${type}_password", draft.text("id"),
                )
            }
            return
        }
    }
    Group(if (type == "carddav") "CardDAV" else "CalDAV") {
        // The template controls appear only when the namespace supplies presets.
        val presets = namespace.objects("presets")
        if (presets.isNotEmpty()) {
            ChoiceRow(
                "Server template".tr(), draft.text("preset_id"),
                namespace.choices("presets", "name"),
            ) {
                if (!state.busy) draft.fields["preset_id"] = it
            }
            ActionButton(
                "Use template", state, enabled = draft.text("preset_id").isNotEmpty(),
            ) {
                // Copies name, base_url, the remote path and principal_path from the chosen
                // preset, overwriting what is in the draft. A preset id matching nothing changes
                // nothing.
                presets.find { it.text("id") == draft.text("preset_id") }?.let { preset ->
                    listOf("name", "base_url", remoteField, "principal_path").forEach { key ->
                        draft.fields[key] = preset.text(key)
                    }
                }
            }
        }
        DraftText(draft, "name", "Name")
        DraftSwitch(draft, "set_default", "Make default")
    }
    Group("Connection".tr()) {
        NavRow(
            "Server".tr(), value = draft.text("base_url").ifBlank { "Not set".tr() },
            onClick = { state.openSubpage("server", "Server address") },
        )
        NavRow(
            "Login".tr(), value = draft.text("username").ifBlank { "Not set".tr() },
            onClick = { state.openSubpage("login", "Login") },
        )
    }
    Group {
        // Saving needs only a non-blank server address.
        ActionButton(
            if (account == null) "Add account" else "Save and check account",
            state,
            enabled = draft.text("base_url").isNotBlank(),
        ) {
            // The save, the password clear and the navigation (or, for an existing account, a new
            // discovery) run one after another inside state.run.
            state.run { saveCalendarContact(draft, remoteField, type, account, navigate, root) }
        }
        if (account != null) {
            // Test sends just the account id under the type's test operation.
            ActionButton("Test", state) { state.action("$type.test", type, obj("id" to account.text("id"))) }
            DeleteAccount(state, type, account, type) { navigate(root) }
        }
    }
}

@Composable
private fun SubscribedCalendarSettings(state: SettingsState, id: String, navigate: (String) -> Unit) {
    // This is null for "new" or for an id not in subscribed_accounts. The form then creates a
    // subscription instead of editing one.
    val initial = state.data.child("caldav").objects("subscribed_accounts").find { it.text("id") == id }
    // A new subscription gets a random UUID id, enabled on, basic authentication off, and a
    // 15-minute refresh interval.
    val draft = remember {
        AccountDraft(initial ?: JSONObject(), obj(
            "id" to UUID.randomUUID().toString(), "enabled" to true, "use_basic_auth" to false,
            "refresh_interval_minutes" to 15,
        ))
    }
    Group("settings.foundation_section_view.subscribed_ics_calendar.716cb9a0b4".tr()) {
        DraftText(draft, "name", "Name")
        DraftText(draft, "url", "Calendar URL")
        DraftSwitch(draft, "enabled", "Enabled")
        // The label shows the current interval by substituting it for {0}.
        DraftText(
            draft,
            "refresh_interval_minutes",
            "settings.foundation_section_view.refresh_interval_minutes.1bb43ed1bb".tr()
                .replace("{0}", draft.text("refresh_interval_minutes")),
            numeric = true,
        )
        DraftText(draft, "username", "Username")
        DraftSwitch(draft, "use_basic_auth", "Use basic authentication")
        SavedSecret(
            state, draft, "password", "Password",
            initial?.optBoolean("password_saved") == true, "subscribed_calendar_password",
            draft.text("id"),
        )
        // A non-numeric interval yields null, which is never in the range. Thus "15" enables
        // saving, but "4", "abc" or "20000" do not.
        val interval = draft.text("refresh_interval_minutes").toIntOrNull()
        ActionButton(
            "Save",
            state,
            enabled = draft.text("url").isNotBlank() && interval in 5..10080,
        ) {
            state.run { saveSubscribedCalendar(draft, initial, navigate) }
        }
        if (initial != null) {
            // The delete response updates the calendar namespace, and the screen then returns to
            // the calendar list.
            DeleteAccount(state, "subscribed_calendar", initial, "calendar") { navigate("calendar") }
        }
    }
}
