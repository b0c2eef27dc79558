/*
 * Renders one page of the server settings, chosen by a slash-separated section string whose first
 * part picks the area and whose rest picks a subpage. ServerSettingsScreen hands AI accounts and
 * MCP paths to their own screens, and otherwise builds a SettingsState that loads JSON sections
 * through its request calls. It then draws the page through SettingsForm. Each section composable
 * reads values from state.data with child and text, and writes changes back through state.setting,
 * state.action or state.run. subscriptionStatusKey turns a subscription snapshot into a
 * translation key, and PermissionSettings lists the permission items of the chosen kinds.
 */
package com.galdaren.androidclient.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.NavRow
import com.galdaren.androidclient.ui.Page
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr
import org.json.JSONObject

@Composable
fun ServerSettingsScreen(controller: ClientController, section: String, onNavigate: (String) -> Unit, onBack: () -> Unit) {
    // For "assistant/sources", root is "assistant" and path is ["sources"]; for "general", path is
    // empty. An empty section gives root "", which no branch matches, so the title falls back to
    // "Settings".
    val parts = section.split("/"); val root = parts.first(); val path = parts.drop(1)
    // These two early returns come before any remember call here, so a delegated section never
    // builds a SettingsState or starts the load effect.
    if (root == "aiAccounts") { AiSettingsScreen(controller, path, onNavigate, onBack); return }
    if (root == "integrations" && path.firstOrNull() == "mcp") { McpSettingsScreen(controller, path.drop(1), onNavigate, onBack); return }
    // The state is keyed on controller and section, so moving to another section creates a new
    // SettingsState instead of reusing the old one's data and subpages.
    val scope = rememberCoroutineScope(); val state = remember(controller, section) { SettingsState(controller, scope) }
    // Some titles are translation keys and others are plain English; both kinds go through tr when
    // the page is drawn. The integrations root shows "Integrations" only on its top page and "Home
    // Assistant" on any subpage.
    val title = when (root) { "account" -> "settings.settings_view.your_account.c30cea6a85"; "general" -> "General"; "phone" -> "Phone"; "assistant" -> "settings.settings_view.personal_assistant.334b55a175"; "backup" -> "Backup"; "email" -> "Email"; "notes" -> "Notes"; "calendar" -> "Calendar and reminders"; "contacts" -> "Contacts"; "messages" -> "Messages"; "passwords" -> "Passwords and cards"; "otherServices" -> "Other services"; "integrations" -> if (path.isEmpty()) "Integrations" else "Home Assistant"; else -> "Settings" }
    // Prefixes the settings route, so go("assistant/sources") navigates to
    // "settings/assistant/sources".
    fun go(next: String) = onNavigate("settings/$next")
    // Loads the permission overview first, then the sections the current page shows.
    fun refresh() { state.run {
        // Every page requests the permissions section, because several branches below and some
        // section composables read child(data, "permissions").
        request("mac_integrations.get", obj("section" to "permissions"))
        // For assistant, the first path part picks the section: "sources", "advanced" and
        // "workflows" map to their own sections, and anything else loads assistant_main; workflows
        // also lists skills. The notes, messages and otherServices branches decide on extra
        // requests from state.data as it stands when the branch runs. The integrations top page
        // asks only for MCP capabilities, through optionalRequest.
        when (root) {
            "backup" -> request("mac_integrations.get", obj("section" to "backup"))
            "assistant" -> { request("mac_settings.get", obj("section" to when (path.firstOrNull()) { "sources" -> "assistant_sources"; "advanced" -> "assistant_advanced"; "workflows" -> "advanced_workflows"; else -> "assistant_main" })); if (path.firstOrNull() == "workflows") request("skills.list") }
            "account", "general" -> request("mac_settings.get", obj("section" to root))
            "email" -> { request("mac_integrations.get", obj("section" to "email")); if (path.firstOrNull() == "mail") request("mac_integrations.get", obj("section" to "local_sources_mail")) }
            "notes" -> { request("mac_integrations.get", obj("section" to "notes")); if (child(data, "notes").optBoolean("native_notes_supported")) request("mac_settings.get", obj("section" to "sources_notes")) }
            "calendar" -> request("mac_integrations.get", obj("section" to "calendar"))
            "contacts" -> { request("mac_integrations.get", obj("section" to "carddav")); request("mac_settings.get", obj("section" to "sources_contacts")) }
            "messages" -> if (child(data, "permissions").exposesCapability("messages")) request("mac_settings.get", obj("section" to "sources_messages"))
            "passwords" -> { request("mac_integrations.get", obj("section" to "secure_credentials")); request("mac_settings.get", obj("section" to "password_storage")) }
            "phone" -> request("mac_integrations.get", obj("section" to "remote_iphone"))
            "integrations" -> if (path.isNotEmpty()) request("mac_integrations.get", obj("section" to "home_assistant_pairing")) else optionalRequest("mac_integrations.get", obj("section" to "mcp", "capabilitiesOnly" to true))
            "otherServices" -> { request("mac_settings.get", obj("section" to "safety")); if (!child(data, "permissions").has("metadata_version")) request("mac_settings.get", obj("section" to "advanced_tool_access")) }
        }
    } }
    // Keyed on state, so the load runs once per SettingsState, which means again whenever
    // controller or section changes; Page also receives refresh for manual reloads.
    LaunchedEffect(state) { refresh() }
    // Closes the topmost subpage first, and leaves the screen through onBack only when no subpage
    // is open.
    fun back() { if (state.subpages.isNotEmpty()) state.closeSubpage() else onBack() }
    // Intercepts system back only while subpages are open; otherwise the back press is left to
    // outer handlers.
    BackHandler(state.subpages.isNotEmpty(), ::back)
    // Exposes state.busy to every composable in the form, so rows can disable themselves while a
    // request is running.
    CompositionLocalProvider(LocalSettingsBusy provides state.busy) {
        // The title comes from the open subpage's second element first, then from state.pageTitle,
        // then from the root-based title.
        val current = state.subpages.lastOrNull(); val shown = current?.second ?: state.pageTitle ?: title
        Page(tr(shown), ::back, ::refresh) { padding -> SettingsForm(padding, root, state, path, ::go) }
    }
}

/**
 * The settings sections without the status, the loading gate and the integrations list; the
 * screen shows SettingsForm, which adds them.
 */
@Composable
internal fun ServerSettingsSections(state: SettingsState, root: String, path: List<String>, go: (String) -> Unit) {
            // Calendar and contacts share one composable, which gets root to tell them apart. A
            // root with no branch here renders no sections.
            when (root) {
                "account" -> AccountSettings(state)
                "general" -> GeneralSettings(state)
                "backup" -> BackupSettings(state)
                "email" -> if (path.firstOrNull() == "mail") LocalMailSettings(state) else EmailSettings(state, path, go)
                "notes" -> NotesSettings(state)
                "calendar" -> CalendarContactSettings(state, root, path, go)
                "contacts" -> CalendarContactSettings(state, root, path, go)
                "messages" -> SourceSettings(state, "messages")
                "passwords" -> CredentialSettings(state, path, go)
                "phone" -> PhoneSettings(state)
                "assistant" -> AssistantSettings(state, path, go)
                "otherServices" -> OtherServicesSettings(state)
                "integrations" -> IntegrationSettings(state, path, go)
            }
}

@Composable
internal fun AccountSettings(state: SettingsState) {
    // The account object supplies both the subscription rows and the sign-in state; the portal
    // handler opens external links.
    val account = child(state.data, "account"); val portal = LocalUriHandler.current
    Group(tr("Subscription")) {
        // A row appears only for fields with non-empty text, so missing account fields leave no
        // blank rows.
        listOf("host_name" to "Server", "display_name" to "Name", "email" to "Email", "status_text" to "Status", "plan_code" to "Plan", "valid_until" to "Valid until").forEach { (k, label) -> if (text(account, k).isNotEmpty()) ValueRow(tr(label), text(account, k)) }
        val subscription = child(account, "subscription"); val subscriptionState = text(subscription, "state")
        Text(tr(subscriptionStatusKey(subscription)), style = MaterialTheme.typography.titleMedium)
        // The date field depends on the state: an expired trial (reason_code trial_expired) shows
        // trial_ends_at, other expired states show paid_through, trialing shows trial_ends_at,
        // grace shows grace_until, and every other state shows paid_through.
        val dateKey = when (subscriptionState) { "expired" -> if (text(subscription, "reason_code") == "trial_expired") "trial_ends_at" else "paid_through"; "trialing" -> "trial_ends_at"; "grace" -> "grace_until"; else -> "paid_through" }
        // Keeps only the text before the first 'T', so a date-time value is shown as its date
        // part; a value with no date is not shown at all.
        val date = text(subscription, dateKey); if (date.isNotEmpty()) ValueRow(tr("subscription.valid_until"), date.substringBefore('T'))
        // The not-renewing note needs auto_renew to be present and false; a missing key counts as
        // no statement, and direct trials never show the note.
        if (subscription.has("auto_renew") && !subscription.optBoolean("auto_renew") && text(subscription, "authority") != "direct_trial") Text(tr("subscription.not_renewing"), style = MaterialTheme.typography.bodySmall)
        Text(tr("subscription.provider_costs"), style = MaterialTheme.typography.bodySmall)
        Text(tr("subscription.client_detail"), style = MaterialTheme.typography.bodySmall)
        if (account.has("usage_percent")) ValueRow(tr("Usage"), "${account.optInt("usage_percent")}%")
        ActionButton("Refresh", state) { state.run { request("account.get") } }
        if (text(account, "portal_url").startsWith("https://")) ActionButton("Open portal", state) { portal.openUri(text(account, "portal_url")) }
    }
    // The sign-in form appears only while signed out and when credential login is supported. Its
    // fields live in remember, so typed text survives recomposition. The button is enabled only
    // with a non-blank email, a non-empty password and a connection state of "live".
    if (!account.optBoolean("signed_in") && account.optBoolean("credential_login_supported")) { var mail by remember { mutableStateOf("") }; var password by remember { mutableStateOf("") }; Group(tr("Sign in")) { DraftField("Email", mail, { mail = it }); DraftField("Password", password, { password = it }, secret = true); val connected by state.controller.state.collectAsState(); ActionButton("Sign in", state, enabled = mail.isNotBlank() && password.isNotEmpty() && connected.connection == "live") { state.run { request("account.sign_in", obj("email" to mail, "password" to password)) } } } }
    // Signing out first asks for confirmation, showing the account email as detail, and sends
    // account.sign_out only after that.
    if (account.optBoolean("signed_in")) ActionButton("Sign out", state, destructive = true) { state.confirm("Sign out", text(account, "email")) { state.run { request("account.sign_out") } } }
}

/**
 * Checks that the snapshot is well formed before mapping it to a key. For example, schema_version
 * 1, scope conversation_user_input, state active, no reason_code and can_submit_user_message true
 * gives "subscription.active". The same snapshot with can_submit_user_message false gives
 * "subscription.verification_required".
 */
fun subscriptionStatusKey(snapshot: JSONObject): String {
    // optInt gives 0 for a missing schema_version, so snapshots without one are reported as
    // unavailable.
    if (snapshot.optInt("schema_version") != 1 || text(snapshot, "scope") != "conversation_user_input") return "subscription.unavailable"
    val subscriptionState = text(snapshot, "state")
    if (subscriptionState !in setOf("none", "trialing", "active", "grace", "expired", "revoked", "unknown")) return "subscription.unavailable"
    // An empty channel is accepted; a non-empty one must be a known value. Authority and freshness
    // below follow the same rule.
    if (text(snapshot, "channel").isNotEmpty() && text(snapshot, "channel") !in setOf("direct", "app_store")) return "subscription.unavailable"
    if (text(snapshot, "authority").isNotEmpty() && text(snapshot, "authority") !in setOf("stripe", "storekit", "direct_trial")) return "subscription.unavailable"
    // A direct trial is valid only on the direct channel; an empty channel fails here.
    if (text(snapshot, "authority") == "direct_trial" && text(snapshot, "channel") != "direct") return "subscription.unavailable"
    if (text(snapshot, "freshness").isNotEmpty() && text(snapshot, "freshness") !in setOf("current", "cached", "verification_required")) return "subscription.unavailable"
    // Any non-empty reason_code outranks the state, so an "active" snapshot with a reason code
    // reports that reason.
    val inputBlocker = text(snapshot, "reason_code").isNotEmpty()
    // A healthy state that cannot submit user messages is treated like a snapshot that needs
    // verification.
    val unsafeHealthyFreshness = text(snapshot, "freshness") == "verification_required" || (subscriptionState in setOf("trialing", "active", "grace") && !snapshot.optBoolean("can_submit_user_message"))
    return when {
        // Reason codes outside the known list map to "subscription.unavailable".
        inputBlocker -> when (text(snapshot, "reason_code")) {
            "subscription_inactive" -> "subscription.inactive"; "purchase_pending" -> "subscription.pending"; "subscription_revoked" -> "subscription.subscription_revoked"
            "trial_expired" -> "subscription.trial_expired"; "verification_required" -> "subscription.verification_required"; "subscription_expired" -> "subscription.subscription_expired"; else -> "subscription.unavailable"
        }
        unsafeHealthyFreshness -> "subscription.verification_required"
        // The "unknown" state passes the validation above but matches none of these branches, so
        // it ends as unavailable.
        subscriptionState == "none" -> "subscription.inactive"
        subscriptionState == "grace" -> "subscription.grace"
        subscriptionState == "expired" -> "subscription.subscription_expired"
        subscriptionState == "revoked" -> "subscription.subscription_revoked"
        subscriptionState == "active" -> "subscription.active"
        // Trialing and active share the same status text; the trial shows in the date row through
        // trial_ends_at.
        subscriptionState == "trialing" -> "subscription.active"
        else -> "subscription.unavailable"
    }
}

@Composable
internal fun GeneralSettings(state: SettingsState) {
    // General settings come from the general object, while the answer style settings come from the
    // separate answers object.
    val general = child(state.data, "general"); val answerProfile = child(state.data, "answers")
    // "Launch at login" is hidden when the permissions section reports the linux distribution
    // profile; the other switches always show.
    Group(tr("General")) { ValueRow(tr("Version"), text(general, "app_version")); SettingChoice(state, "Language", general, "app_language", section = "general"); val profile = text(child(state.data, "permissions"), "distribution_profile"); if (profile != "linux") { SettingSwitch(state, "Launch at login", general, "launch_at_login_enabled", section = "general") }; SettingSwitch(state, "Show reasoning progress", general, "show_reasoning_progress", section = "general"); SettingSwitch(state, "settings.settings_view.suggest_followup_questions", general, "followup_suggestions_enabled", section = "general") }
    // Each answer choice reads its value from answers under its plain key, but passes a separate
    // key with an "ai_" prefix, so "research_depth" is paired with "ai_research_depth".
    Group(tr("Answers")) { listOf("language" to "Language", "style" to "settings.settings_view.ai_expression_style.0994c4b533", "gender" to "settings.settings_view.ai_self_reference_gender.cf1068740d", "research_depth" to "Research depth").forEach { (key, label) -> SettingChoice(state, label, answerProfile, key, "ai_" + key, "general") } }
    DiagnosticsSettings(state)
}

@Composable
internal fun AssistantSettings(state: SettingsState, path: List<String>, go: (String) -> Unit) {
    // The assistant top page only links to its five subpages and returns without drawing any
    // settings.
    val assistant = child(state.data, "assistant"); if (path.isEmpty()) { Group { listOf("schedule" to "Scheduled assistant", "instructions" to "Instructions", "sources" to "Sources", "advanced" to "Galdaren instructions", "workflows" to "settings.settings_view.reusable_workflows.531a757638").forEach { (id, label) -> NavRow(tr(label)) { go("assistant/$id") } } }; return }
    // The enable switch can always be turned off, but can be turned on only when the host reports
    // Pro access as true; null counts as no. The interval accepts 5 to 1440 minutes, and the quiet
    // start and end hours accept 0 to 23.
    when (path.first()) {
        "schedule" -> Group(tr("Scheduled assistant")) { val host by state.controller.state.collectAsState(); SwitchRow(tr("Enable scheduled assistant runs"), assistant.optBoolean("heartbeat_enabled"), enabled = !state.busy && (assistant.optBoolean("heartbeat_enabled") || host.hostHasProAccess == true)) { state.setting("heartbeat_enabled", it, "assistant") }; SettingSwitch(state, "Proactive mode (experimental)", assistant, "proactive_mode_enabled", "personal_assistant_proactive_mode_enabled", "assistant"); listOf(Triple("heartbeat_interval_minutes", "Interval in minutes", 5..1440), Triple("heartbeat_quiet_start_hour", "Quiet start", 0..23), Triple("heartbeat_quiet_end_hour", "Quiet end", 0..23)).forEach { (key, label, range) -> SavedField(state, label, text(assistant, key), key, "assistant", numericRange = range) }; SettingChoice(state, "Quiet run notifications", assistant, "quiet_run_notification_mode", "personal_assistant_quiet_run_notification_mode", "assistant") }
        "instructions" -> { Group(tr("My location")) { SettingSwitch(state, "Share with assistant", assistant, "location_shared", "assistant_location_shared", "assistant"); SavedField(state, "City, district, country", text(assistant, "location"), "assistant_location", "assistant") }; Group(tr("Instructions")) { SettingChoice(state, "Preferred style", assistant, "output_style", "personal_assistant_output_style", "assistant"); SavedField(state, "Instructions", text(assistant, "instructions"), "personal_assistant_instructions", "assistant", multiline = true, resetValue = text(assistant, "instructions_default")) } }
        "sources" -> Group(tr("What the assistant may check")) { SettingSwitch(state, "Use recent chat messages", assistant, "include_recent_chat", "personal_assistant_include_recent_chat", "assistant"); objects(assistant, "scopes").forEach { scope -> SwitchRow(text(scope, "title"), scope.optBoolean("enabled"), enabled = !state.busy) { enabled -> state.setting("heartbeat_scopes", obj(text(scope, "id") to enabled), "assistant") } } }
        "advanced" -> Group(tr("Galdaren instructions")) { SavedField(state, "Instructions", text(assistant, "agent_instructions"), "agent_instructions", "assistant", multiline = true, resetValue = text(assistant, "agent_instructions_default")) }
        "workflows" -> { Group { SettingSwitch(state, "settings.settings_view.suggest_reusable_workflows.041f61e0d1", assistant, "dreaming_create_skill_candidates", section = "assistant") }; WorkflowSettings(state) }
    }
}

/**
 * Draws one group for each permission item whose kind is in kinds; items of other kinds are left
 * out. "Allow" appears only for items that are not granted and whose kind is not "Full Disk
 * Access", while "Open System Settings" is offered for every item shown. The detail text falls
 * back to purpose when detail is empty.
 */
@Composable
fun PermissionSettings(state: SettingsState, kinds: Set<String>) {
    val rows = objects(child(state.data, "permissions"), "items").filter { text(it, "kind") in kinds }
    rows.forEach { item -> Group(text(item, "title")) { ValueRow(tr("Status"), text(item, "status")); Text(text(item, "detail").ifEmpty { text(item, "purpose") }, style = MaterialTheme.typography.bodySmall); if (!item.optBoolean("granted") && text(item, "kind") != "Full Disk Access") ActionButton("Allow", state) { state.action("permission.request", "permissions", obj("kind" to text(item, "kind"))) }; ActionButton("Open System Settings", state) { state.action("permission.open", "permissions", obj("kind" to text(item, "kind"))) } } }
}
