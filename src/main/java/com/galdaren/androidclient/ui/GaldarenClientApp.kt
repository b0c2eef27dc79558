package com.galdaren.androidclient.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galdaren.androidclient.R
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Root composable: it owns the navigation and deep-link state and passes the holders themselves,
 * not their values, to GaldarenClientAppContent so that screen can read and write the same state.
 */
@Composable
fun GaldarenClientApp(
    controller: ClientController,
    preferences: ClientPreferences,
    initialLink: String? = null,
    consumeLink: () -> Unit = {}
) {
    // The holder is kept as well as the delegated value because it is passed down; collection
    // stops while the lifecycle is below the started state.
    val stateHolder = controller.state.collectAsStateWithLifecycle(); val state by stateHolder
    val context = LocalContext.current
    // The route is a plain string key that starts at "chat" and survives recreation; "chat" is the
    // root route, where back handling is turned off.
    val routeHolder = rememberSaveable { mutableStateOf("chat") }; var route by routeHolder
    val notificationHolder = rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable: after recreation this starts false, so an unpaired state seen right after
    // recreation is not treated as a lost pairing.
    var previouslyServerPaired by remember { mutableStateOf(false) }
    // The back stack of route keys lives only as long as this composition; it is not saved.
    val history = remember { mutableStateListOf<String>() }

    // These local helpers bind the shared history list and route holder to the top-level navigate
    // and navigateBack functions.
    fun navigate(next: String) = navigate(history, routeHolder, next)
    fun back() = navigateBack(history, routeHolder)
    // The handler is disabled on "chat", so a system back press there is not caught here and goes
    // to the default handling.
    BackHandler(enabled = route != "chat") { back() }

    // The reset runs only on a paired-to-unpaired change; for example, true then false clears
    // history, returns to chat and drops drafts, but false then false does nothing.
    LaunchedEffect(state.paired) {
        if (!state.paired && previouslyServerPaired) { history.clear(); route = "chat"; preferences.clearDrafts() }
        previouslyServerPaired = state.paired
    }
    // Keyed on pairing too, so a session link that arrives while unpaired is not consumed and is
    // tried again once paired becomes true.
    LaunchedEffect(initialLink, state.paired) {
        if (!state.paired) return@LaunchedEffect
        val link = initialLink ?: return@LaunchedEffect
        val uri = Uri.parse(link)
        // Links with another scheme or host are consumed and ignored, so they are not tried again.
        if (uri.scheme != "galdaren" || uri.host != "session") { consumeLink(); return@LaunchedEffect }
        // If loading credentials throws, the result is null and the link is dropped by the next
        // check.
        val credentials = runCatching { CredentialStore(context).load() }.getOrNull()
        // Both desktop_id and peer_id must equal the stored credentials; a link for another
        // desktop or peer is consumed without any effect.
        if (credentials == null || uri.getQueryParameter("desktop_id") != credentials.desktopId || uri.getQueryParameter("peer_id") != credentials.peerId) { consumeLink(); return@LaunchedEffect }
        // A session_id that does not parse as a UUID becomes null, and that null is still passed
        // to selectProject below.
        val requestedProject = uri.getQueryParameter("session_id")?.let { value -> runCatching { UUID.fromString(value).toString() }.getOrNull() }
        // This is saveable, so a pending notification target survives recreation until the
        // chat route clears it.
        notificationHolder.value = uri.getQueryParameter("event_id")?.let { value -> runCatching { UUID.fromString(value).toString() }.getOrNull() }
        // A failure in selectProject is swallowed, so the app still goes to chat and the link is
        // still consumed.
        runCatching { controller.selectProject(requestedProject) }
        // Clearing history makes chat the root again, so back does not return to the screen that
        // was open before the link.
        history.clear(); route = "chat"; consumeLink()
    }

    // ClientTheme reads the preferences, so appearance changes made in settings restyle the whole
    // tree.
    ClientTheme(preferences, context) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            GaldarenClientAppContent(controller, preferences, initialLink, consumeLink, stateHolder, routeHolder, notificationHolder, history)
        }
    }
}

/**
 * Pairing screen: it collects a pairing code and an optional key and calls controller.pair,
 * showing progress and any error locally.
 */
@Composable
fun PairingScreen(
    controller: ClientController,
    state: ClientState,
    preferences: ClientPreferences,
    initialLink: String?,
    consumeLink: () -> Unit
) {
    // Both inputs are saveable so typed text survives recreation; busy and localError are not, and
    // reset with the screen.
    var pairingSource by rememberSaveable { mutableStateOf("") }
    var pairingKeySource by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // The busy flag blocks a second request while one is running; both inputs are trimmed before
    // the call.
    fun pair(payload: String, pairingKey: String = "") {
        if (busy) return
        busy = true; localError = null
        scope.launch {
            // CancellationException is rethrown so cancelling the scope still stops the coroutine;
            // other exceptions become the local error, and busy is cleared in every case.
            try { controller.pair(payload.trim(), pairingKey.trim()) } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { localError = exception.localizedMessage } finally { busy = false }
        }
    }
    // A cancelled scan gives null contents and is ignored; a successful scan fills the field and
    // pairs at once with an empty key.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let { scanned -> pairingSource = scanned; pair(scanned) } }
    LaunchedEffect(initialLink) { initialLink?.let { link -> if (link.startsWith("galdaren://pair/v2#")) pairingSource = link; consumeLink() } }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.safeDrawingPadding().imePadding()) {
            // Vertical padding shrinks to 10dp when the available height is below 640dp and is
            // 18dp otherwise; centred arrangement keeps the content in the middle on tall screens.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 22.dp, vertical = if (maxHeight < 640.dp) 10.dp else 18.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        item {
            // Content is capped at 560dp wide so it does not stretch on tablets or in landscape.
            Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Image(painterResource(R.drawable.galdaren_app_icon), contentDescription = tr("shared.common.galdaren"), modifier = Modifier.size(84.dp).clip(RoundedCornerShape(22.dp)))
                Spacer(Modifier.height(18.dp))
                Text(tr("shared.common.help_your_mac_work_from_your_phone"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                Spacer(Modifier.height(22.dp))
                // The prompt is resolved during composition, so the click lambda only captures a
                // plain string.
                val scanPrompt = tr("shared.common.scan_the_pairing_code_shown_on_your_mac")
                Button({ scanner.launch(ScanOptions().setPrompt(scanPrompt)) }, modifier = Modifier.fillMaxWidth().testTag("scan-pairing-code")) {
                    Icon(Icons.Filled.QrCodeScanner, contentDescription = null); Spacer(Modifier.width(8.dp)); Text(tr("shared.common.scan_pairing_code"))
                }
                Spacer(Modifier.height(18.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
                Spacer(Modifier.height(18.dp))
                PairingField(pairingSource, { pairingSource = it }, tr("shared.common.paste_pairing_code_here"), "pairing-code", !busy)
                Spacer(Modifier.height(12.dp))
                PairingField(pairingKeySource, { pairingKeySource = it }, tr("shared.common.pairing_key"), "pairing-transfer-key", !busy)
                Spacer(Modifier.height(16.dp))
                // connecting is the busy value read in this composition; the button, spinner and
                // label all use it together.
                busy.let { connecting ->
                    Button(
                        { pair(pairingSource, pairingKeySource) },
                        enabled = !connecting && pairingSource.trim().isNotEmpty(),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // A small spinner is placed before the label while a pairing request is
                        // running.
                        if (connecting) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
                        Text(if (connecting) tr("shared.common.connecting") else tr("shared.common.connect"))
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The URL is opened through the platform URI handler and leaves the app.
                TextButton({ uriHandler.openUri(IOS_INSTALL_URL) }) { Text(tr("shared.common.setup_instructions")) }
                // The error card appears only after a failed pair and is cleared when the next
                // attempt starts.
                localError?.let { message -> Spacer(Modifier.height(14.dp)); ErrorCard(message) }
            }
        }
            }
        }
    }
}

/**
 * Single-line text field with its own placeholder and focus styling; the label is shown as
 * placeholder text and also set as the content description.
 */
@Composable
internal fun PairingField(value: String, onValueChange: (String) -> Unit, label: String, tag: String, enabled: Boolean) {
    // Focus is tracked here only to pick the border colour.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Only the field tagged "pairing-code" gets a primary border when focused; other fields keep
    // the outline colour. Both colours are drawn at 35% alpha, and dark theme uses surfaceVariant
    // as the fill.
    Surface(shape = shape, color = if (isSystemInDarkTheme()) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, (if (focused && tag == "pairing-code") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant).copy(alpha = 0.35f))) {
        // The decoration box draws the label only while the value is empty, with the inner field
        // on top of it; autocorrect is off because codes and keys are not words.
        BasicTextField(value, onValueChange, Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(horizontal = 14.dp, vertical = 13.dp).onFocusChanged { focused = it.isFocused }.testTag(tag).semantics { contentDescription = label }, enabled = enabled, singleLine = true, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false), textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp), cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)) { inner -> Box(contentAlignment = Alignment.CenterStart) { if (value.isEmpty()) Text(label, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant); inner() } }
    }
}

/**
 * Each feature entry has an id used as its route, a title key, an icon and an optional capability
 * in fourth position. Only the "terminal" entry has one, so it is the only feature hidden on hosts
 * without that capability.
 */
val featureMenu = listOf(MenuEntry("assistant", "ios.personal_assistant.4249e32d21", PersonalAssistantIcon), MenuEntry("scheduler", "ios.scheduled_tasks.417b1aedac", Icons.Outlined.EventRepeat), MenuEntry("memory", "ios.memory.89c8a2851d", Icons.Outlined.Psychology), MenuEntry("database", "ios.assistant_database.17fa519918", Icons.Outlined.TableChart), MenuEntry("browser", "ios.browser.54a2cf5e63", Icons.Outlined.Explore), MenuEntry("terminal", "Terminal", Icons.Outlined.Terminal, "terminal"), MenuEntry("usage", "Usage", Icons.Outlined.BarChart), MenuEntry("files", "ios.files.6ce6c512ea", Icons.Outlined.FolderOpen), MenuEntry("location", "ios.user_location.d44ee385d6", Icons.Outlined.NearMe), MenuEntry("health", "ios.health_activity_and_sleep.title", Icons.Outlined.DirectionsRun))
/**
 * Sections pair a section key with their entries. Within them, only "notes" and "messages" name a
 * capability; each entry id is later prefixed with "settings/" to form its route.
 */
val serverMenu = listOf("account_application" to listOf(MenuEntry("account", "settings.settings_view.your_account.c30cea6a85", Icons.Filled.AccountCircle), MenuEntry("general", "settings.settings_view.general.3b770dce1e", Icons.Filled.Settings), MenuEntry("aiAccounts", "settings.settings_view.ai_accounts_and_models.0cd4be45da", Icons.Filled.AutoAwesome)), "assistant_connection" to listOf(MenuEntry("phone", "settings.settings_view.phone.50f3357206", Icons.Filled.PhoneAndroid), MenuEntry("assistant", "settings.settings_view.personal_assistant.334b55a175", PersonalAssistantIcon)), "apps_services" to listOf(MenuEntry("email", "settings.settings_view.email.ac93d0aa2c", Icons.Filled.Email), MenuEntry("calendar", "settings.settings_view.calendar_and_reminders.5ad94f0e04", Icons.Filled.CalendarMonth), MenuEntry("notes", "settings.settings_view.notes.72bea30c91", Icons.Filled.Notes, "notes"), MenuEntry("contacts", "settings.settings_view.contacts.d663b23d02", Icons.Filled.People), MenuEntry("messages", "settings.settings_view.messages.bd0f5b2aa9", Icons.AutoMirrored.Filled.Message, "messages"), MenuEntry("integrations", "settings.settings_view.integrations.08ea087010", Icons.Filled.Extension), MenuEntry("otherServices", "shared.settings.other_services.title", Icons.Filled.Security)), "privacy_administration" to listOf(MenuEntry("passwords", "settings.settings_view.passwords_and_cards.49ba252c58", Icons.Filled.Key), MenuEntry("backup", "settings.settings_view.backup.2e4ffb60e3", Icons.Filled.Backup)))

/**
 * An entry with no capability is always shown; otherwise the host must report that exact string.
 * For example, "terminal" is hidden when capabilities is empty.
 */
fun menuVisible(entry: MenuEntry, capabilities: Set<String>): Boolean = entry.capability == null || capabilities.contains(entry.capability)

/**
 * Subtitles are looked up by feature id; "terminal" has no key here, so it is shown without a
 * subtitle.
 */
val featureDescriptions = mapOf("assistant" to "ios.scheduled_assistant_runs_location_instructions_and_sources.56e7ee61f7", "scheduler" to "ios.manage_checks_and_tasks_that_run_automatically.93be13ebd9", "memory" to "ios.review_and_edit_what_galdaren_remembers_on_your_mac.f94d5fc0db", "database" to "ios.open_saved_lists_created_by_galdaren_on_your_mac.4fa56c3870", "browser" to "ios.browser_backend_and_approval_behavior.b1a95e4933", "usage" to "ios.see_limits_latest_information_sent_to_ai_and_recent_ai_usage.b7f87472d4", "files" to "ios.review_and_clean_files_stored_by_galdaren_on_your_mac.ffa8eb6c2e", "location" to "ios.set_the_approximate_place_galdaren_may_use_in_replies.a2b297487d", "health" to "ios.health_activity_and_sleep.settings_detail")

/**
 * Menu screen with two tabs: features and Mac settings, each filtered by the host's reported
 * capabilities.
 */
@Composable
fun MenuScreen(state: ClientState, navigate: (String) -> Unit, back: () -> Unit) {
    // Tab 0 is features and 1 is Mac settings; the choice survives recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Each tab has its own scroll state, so switching tabs keeps each list's position.
    val featureScroll = rememberScrollState(); val settingsScroll = rememberScrollState()
    Page(tr("ios.menu.57f5f5efbc"), back, actions = { IconButton({ navigate("app") }) { Icon(Icons.Filled.Settings, tr("ios.app_settings.d69225a7d4")) } }) { padding ->
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The index given by the control maps straight onto the tab value used below.
        SegmentedControl(tab, listOf(tr("ios.features.fc338f87a0"), tr("ios.mac_settings.76f8e694a9")), { tab = it })
        // The scroll state and test tag follow the active tab so each list scrolls and is found on
        // its own.
        Form(scrollState = if (tab == 0) featureScroll else settingsScroll, testTag = if (tab == 0) "features-scroll" else "settings-scroll") {
            // The filter reads state.hostCapabilities, so the lists update when the host reports
            // new capabilities.
            val visible: (MenuEntry) -> Boolean = { item -> menuVisible(item, state.hostCapabilities) }
            // Features navigate by bare id, and every row but the last visible one has a divider.
            // For example, without "terminal", nine rows show and indices 0 to 7 get dividers.
            if (tab == 0) SettingsGroup(tr("ios.features.fc338f87a0")) { featureMenu.filter(visible).forEachIndexed { index, item -> val titleKey = localOrServerString(item.title); SettingsLink(item.icon, titleKey, { navigate(item.id) }, subtitle = featureDescriptions[item.id]?.let { tr(it) }, showDivider = index < featureMenu.filter(visible).lastIndex) } }
            else serverMenu.forEach { (section, items) -> val visibleItems = items.filter(visible); if (visibleItems.isNotEmpty()) SettingsGroup(localOrServerString(section)) { visibleItems.forEachIndexed { index, item -> SettingsLink(item.icon, localOrServerString(item.title), { navigate("settings/${item.id}") }, showDivider = index < visibleItems.lastIndex) } } }
        }
        }
    }
}

/**
 * App settings screen: it edits local preferences such as appearance, language, text size, input
 * and sound, and offers disconnect after a confirmation.
 */
@Composable
internal fun AppSettingsScreen(controller: ClientController, preferences: ClientPreferences, state: ClientState, back: () -> Unit) {
    var confirmDisconnect by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var disconnectFailure by remember { mutableStateOf<String?>(null) }
    Page(tr("ios.app_settings.d69225a7d4"), back) { padding ->
        Form(contentPadding = padding) {
        // An empty device name is replaced by the "unavailable" text.
        SettingsGroup(tr("settings.settings_view.configured_server.9fe92002af")) { SettingsInfo(state.deviceName.ifEmpty { tr("settings.settings_view.unavailable_5eae5c88fe") }, tr("settings.settings_view.disconnect_clears_the_credential_key_and_device_identity_stored_on_this_device")) }
        SettingsGroup(tr("ios.appearance.8ee1e653ea")) {
            val modes = listOf("System", "Light", "Dark")
            // The stored mode is one-based while the control is zero-based: mode 1 selects
            // "System" at index 0, and choosing index 2 ("Dark") stores 3.
            val selectedMode = preferences.appearanceMode - 1
            SegmentedControl(selectedMode, modes, { value -> preferences.setAppearanceMode(value + 1) })
        }
        SettingsGroup(null) {
            SettingsLink(Icons.Filled.Settings, tr("shared.navigation.customize_types_of_information_in_mac_events"), {})
            SettingsLink(Icons.Filled.Settings, tr("shared.settings.appearance.app_icon.title"), {})
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("shared.settings.language.title"), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                Text(tr("shared.settings.language.description"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The initial value comes from preferences; it is saved so the highlighted choice
                // survives recreation.
                var language by rememberSaveable { mutableStateOf(preferences.clientLanguage.raw) }
                // An unknown language code falls back to the first entry because indexOfFirst
                // returns -1 and is coerced to 0.
                val currentLanguage = CLIENT_LANGUAGES.indexOfFirst { it.code == language }.coerceAtLeast(0)
                SegmentedControl(
                    currentLanguage,
                    CLIENT_LANGUAGES.map { it.label },
                    {
                        // The local value updates first so the control redraws, then the choice is
                        // persisted as a ClientLanguage built from the code.
                        language = CLIENT_LANGUAGES[it].code
                        preferences.setClientLanguage(ClientLanguage.fromCode(language))
                    }
                )
            }
            SettingsToggle(tr("shared.settings.large_text.title"), preferences.largeText, preferences::setLargeText, tr("shared.settings.large_text.description"))
            // If no microphone matches the stored identifier, the row shows the "automatic
            // default" label.
            val conversationLabel = microphoneInputEntries().firstOrNull { it.identifier == preferences.conversationInputIdentifier }?.localizedName ?: tr("shared.settings.automatic_default.default_label")
            // The row is disabled, so here it only displays the current input.
            SettingsLink(Icons.Filled.MicNone, tr("shared.settings.conversation_input.title"), {}, value = conversationLabel, enabled = false, tag = "conversation-input-picker")
            SettingsToggle(tr("shared.settings.show_speaker_button.title"), preferences.showSpeakerOption, preferences::setShowSpeakerOption, tr("shared.settings.show_speaker_button.description"))
        }
        // Voice, notification sound and version.
        SettingsGroup(tr("Voice")) { DictationAndReadingRows(preferences).run { invoke() } }
        // The sound row object is built with the preferences and invoked inside the group's
        // content.
        SettingsGroup(tr("Notifications")) { SoundRow(preferences).run { invoke() } }
        SettingsGroup(tr("ios.support.options_a0a04e4fb5")) {
            SettingsLink(Icons.Filled.Backup, tr("shared.pairing.backup_options.edit_backup_options.8277dc5ace"), {})
        }
        SettingsGroup(tr("settings.settings_view.pairing.7915ffade5")) {
            // Tapping only raises the confirmation flag; nothing is disconnected until the
            // dialog's action runs.
            SettingsLink(Icons.Filled.PhoneAndroid, tr("settings.settings_view.disconnect1.712eeb785b"), { confirmDisconnect = true }, role = ButtonRole.Destructive, tag = "disconnect-phone")
            // The message from the last failed disconnect stays under the button until the screen
            // leaves composition.
            disconnectFailure?.let { failure -> Text(failure, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        }
        // The version row is rendered by AppContents with this group scope as its receiver.
        SettingsGroup(null) { AppContents.versionValueRow(this) }
    }
    }
    // The third argument clears the flag; the action runs disconnect in this screen's scope, and a
    // thrown failure is turned into text by ErrorPresentation.message and shown above.
    if (confirmDisconnect) Confirm(tr("ios.server.ui.disconnect_device_question"), tr("shared.client.disconnect_confirmation"), { confirmDisconnect = false }) { scope.launch { runCatching { controller.disconnect() }.onFailure { failure -> disconnectFailure = ErrorPresentation.message(failure) } } }
}
