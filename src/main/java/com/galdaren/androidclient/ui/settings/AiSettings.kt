/*
 * Renders the AI account, model and media profile settings screens from the JSON held in a
 * SettingsState, and sends each edit back as a request such as ai_accounts.update or
 * ai_model.update. AiSettingsScreen picks what to load from the first path segment, and the
 * section composables pick what to draw from the same path. navigate turns a relative route into a
 * settings/aiAccounts route. Media profile edits stay local until saved, and their dirty flag
 * flows up through onChange to the screen, which asks before back navigation or a refresh throws
 * them away. validContextLimits checks context-limit input before it can be saved.
 */
package com.galdaren.androidclient.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.ChoiceRow
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.Page
import com.galdaren.androidclient.ui.SegmentedControl
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.strings
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr
import org.json.JSONObject

@Composable fun AiSettingsScreen(controller: ClientController, path: List<String>, onNavigate: (String) -> Unit, onBack: () -> Unit) {
    // The state is rebuilt when the controller or path changes, so each route gets a fresh
    // SettingsState and, through LaunchedEffect(state), a fresh load.
    val scope = rememberCoroutineScope(); val state = remember(controller, path) { SettingsState(controller, scope) }
    // dirtyMedia mirrors the unsaved media edits reported by MediaSettings. mediaReload is a
    // counter; bumping it re-keys the media section so its remembered edits are dropped.
    val dirtyMedia = remember(state) { mutableStateOf(false) }; val mediaReload = remember(state) { mutableIntStateOf(0) }
    val navigate = navigateAction(onNavigate)
    fun refresh() { state.run {
        // With path [] the unfiltered account request goes out along with two optional section
        // loads. With ["new"] only the unfiltered request is sent. With ["abc"] only profile abc
        // is requested.
        when (path.firstOrNull()) {
            "model" -> request("ai_model.get")
            "media" -> { request("ai_accounts.get", obj("section" to "media")); mediaReload.intValue++ }
            else -> { request("ai_accounts.get", if (path.isEmpty() || path.first() == "new") JSONObject() else obj("profile_id" to path.first()))
                // The overview also loads the media categories and the runtime settings
                if (path.isEmpty()) { optionalRequest("ai_accounts.get", obj("section" to "media")); optionalRequest("mac_settings.get", obj("section" to "advanced_runtime")) } }
        } } }
    // Without unsaved media edits, back leaves at once; otherwise the discard dialog must be
    // confirmed first.
    fun leave() { if (dirtyMedia.value) state.confirm("settings.ai_media.discard", "") { onBack() } else onBack() }
    LaunchedEffect(state) { refresh() }
    // Enabled only while media edits are unsaved, so at other times a back press is left to other
    // handlers.
    BackHandler(dirtyMedia.value) { leave() }
    // Exposes the busy flag to nested rows through LocalSettingsBusy.
    CompositionLocalProvider(LocalSettingsBusy provides state.busy) {
        // The refresh action uses the same discard confirmation as leave, because a refresh on the
        // media route bumps mediaReload and so resets the form.
        Page(tr("settings.settings_view.ai_accounts_and_models.0cd4be45da"), { leave() }, { if (dirtyMedia.value) state.confirm("settings.ai_media.discard", "") { refresh() } else refresh() }) { padding ->
            AiSettingsForm(state, path, navigate, dirtyMedia, mediaReload)(padding) } } }

/**
 * Route "media/image" gives settings/aiAccounts/media/image, while "" gives settings/aiAccounts
 * once the trailing slash is trimmed.
 */
internal fun navigate(onNavigate: (String) -> Unit, route: String) { onNavigate("settings/aiAccounts/$route".trimEnd('/')) }

/**
 * The AI settings sections without the overview's account and media profile lists; the screen
 * shows AiSettingsFormContent, which has them.
 */
@Composable internal fun AiSettingsSections(state: SettingsState, path: List<String>, navigate: (String) -> Unit, dirtyMedia: MutableState<Boolean>, mediaReload: MutableIntState) {
            // An empty path shows both the model picker and the add form. Under media, the rest of
            // the path (category, then profile) goes to MediaSettings, and key(mediaReload)
            // discards its remembered state whenever the counter changes. Any other first segment
            // is treated as an account id.
            when (path.firstOrNull()) { null -> { TextModelSettings(state); AddAiAccount(state) { navigate(it) } }
                "model" -> TextModelSettings(state)
                "new" -> AddAiAccount(state) { navigate(it) }
                "media" -> key(mediaReload.intValue) { MediaSettings(state, path.drop(1), { navigate(it) }) { dirtyMedia.value = it } }
                else -> AiAccountSettings(state, path.first()) { navigate(it) }
            } }

@Composable internal fun TextModelSettings(state: SettingsState) { val data = state.data
    Group(tr("Model")) { val providers = data.objects("providers")
    // Picks made while a request is busy send nothing.
    ChoiceRow(tr("Provider"), data.text("selected_provider_id"), providers.associate { it.text("id") to it.text("display_name") }) { provider -> if (!state.busy) state.run { request("ai_model.update", obj("selected_provider_id" to provider)) } }
    // The selected model is appended so it stays pickable when the provider's list lacks it, and
    // blanks are dropped. Models [a, b] with selected c give [a, b, c]; with selected a they give
    // [a, b].
    val selected = providers.firstOrNull { it.text("id") == data.text("selected_provider_id") }; val models = (selected?.strings("models").orEmpty() + data.text("selected_model_id")).filter { it.isNotBlank() }.distinct()
    // Sends the current provider id together with the chosen model.
    ChoiceRow(tr("Model"), data.text("selected_model_id"), models.associateWith { it }) { model -> if (!state.busy) state.run { request("ai_model.update", obj("selected_provider_id" to data.text("selected_provider_id"), "selected_model_id" to model)) } }
    } }

@Composable internal fun AddAiAccount(state: SettingsState, navigate: (String) -> Unit) {
    // presetId is seeded from the first preset on first composition only; later changes to the
    // preset list do not reset it.
    val presets = state.data.objects("presets"); val presetId = remember { mutableStateOf(presets.firstOrNull()?.text("id").orEmpty()) }; val apiKey = remember { mutableStateOf("") }
    Group(tr("Add AI account")) { ChoiceRow(tr("AI account type"), presetId.value, presets.associate { it.text("id") to it.text("display_name") }) { presetId.value = it }
    // requiresKey is false when no preset matches, which hides the key field.
    val selected = presets.firstOrNull { it.text("id") == presetId.value }; val requiresKey = selected?.optBoolean("requires_api_key") == true
    if (requiresKey) DraftField("Access key", apiKey.value, { apiKey.value = it }, secret = true)
    // Enabled only with a preset chosen and, when that preset needs one, a non-blank key. The key
    // is sent even when empty, and the route then returns to the overview.
    ActionButton("Add account", state, enabled = presetId.value.isNotEmpty() && (!requiresKey || apiKey.value.isNotBlank())) { state.run { request("ai_accounts.update", obj("operation" to "add", "preset_id" to presetId.value, "api_key" to apiKey.value)); navigate("") } } }
}

@Composable internal fun AiAccountSettings(state: SettingsState, id: String, onNavigate: (String) -> Unit) {
    // An id missing from providers shows an unavailable notice and draws nothing else.
    val account = state.data.objects("providers").find { it.text("id") == id } ?: run { Text(tr("settings.ai_media.unavailable")); return }
    // The draft is kept per account id; the tab index has no key and so survives a change of id.
    val draft = remember(id) { AccountDraft(account) }; val tab = remember { mutableIntStateOf(0) }
    // Each update sends a single field and then writes the same value into the draft, so the edit
    // fields show what was sent.
    fun update(field: String, value: Any) { state.run { request("ai_accounts.update", obj("operation" to "update", "profile_id" to id, field to value)); draft.fields[field] = value } }
    // confirmed is added only for operations already approved in a dialog, such as
    // codex_disconnect.
    fun action(operation: String, confirmed: Boolean = false) { state.run { request("ai_accounts.update", obj("operation" to operation, "profile_id" to id).also { if (confirmed) it.put("confirmed", true) }) } }
    Group(account.text("display_name")) {
        ValueRow(tr("Provider"), account.text("preset_name"))
        if (account.optBoolean("read_only")) Text(tr("settings.settings_view.this_ai_account_is_managed_by_galdaren_portal.8e19dab283"))
        // Set as default is offered only for an enabled account.
        if (account.optBoolean("is_default")) Text(tr("This account is set as default.")) else ActionButton("Set as default", state, enabled = account.optBoolean("enabled")) { action("set_default") }
    }
    // Read-only accounts stop after the summary, with no tabs and no delete button.
    if (account.optBoolean("read_only")) return
    SegmentedControl(tab.intValue, listOf(tr("Account"), tr("Model"), tr("Advanced"))) { tab.intValue = it }
    when (tab.intValue) {
        0 -> { Group(tr("Account")) { SwitchRow(tr("Active"), account.optBoolean("enabled"), enabled = !state.busy) { update("enabled", it) }
            DraftText(draft, "name", "Name")
            // Codex accounts have no base URL field.
            if (account.text("kind") != "codex") DraftText(draft, "base_url", "API server address")
            if (account.optBoolean("requires_api_key")) SavedSecret(state, draft, "api_key", "Access key", account.optBoolean("api_key_saved"), "provider_api_key", id)
            // The draft goes with the typed or loaded access key, which the name and base URL alone
            // left behind.
            ActionButton("Save and check account", state, enabled = draft.text("name").isNotBlank()) { state.run { saveAiAccount(account, draft, id) } } }
            // Codex accounts log in with a device code. While the challenge holds a user_code, the
            // code is shown with copy, open and complete actions; otherwise login can be started,
            // and a saved credential can be disconnected.
            if (account.text("kind") == "codex") { val uri = LocalUriHandler.current; val clipboard = LocalClipboardManager.current
                Group(tr("ChatGPT subscription")) { ValueRow(tr("Login"), account.text("codex_login_status"))
                    Text(account.text("codex_login_detail"), style = MaterialTheme.typography.bodySmall)
                    val challenge = account.child("codex_device_challenge")
                    if (challenge.text("user_code").isNotEmpty()) { ValueRow(tr("Login code"), challenge.text("user_code"))
                        ActionButton("Copy code", state) { clipboard.setText(AnnotatedString(challenge.text("user_code"))) }
                        ActionButton("Open OpenAI page", state, enabled = challenge.text("verification_url").startsWith("https://")) { uri.openUri(challenge.text("verification_url")) }
                        ActionButton("I entered the code", state) { action("codex_complete_login") }
                    } else { ActionButton(if (account.optBoolean("codex_credential_saved")) "Change ChatGPT account" else "Connect ChatGPT", state) { action("codex_start_login") }
                        // Disconnect asks first and then sends confirmed true.
                        if (account.optBoolean("codex_credential_saved")) ActionButton("Disconnect", state, destructive = true) { state.confirm("ios.server.ui.disconnect_chatgpt", account.text("display_name")) { action("codex_disconnect", true) } }
                    } } } }
        // The current model_id is merged in, as in the text model list, so the stored model is
        // always among the choices.
        1 -> { Group(tr("Model")) { val models = (account.strings("models") + account.text("model_id")).filter { it.isNotBlank() }.distinct().associateWith { it }
            ChoiceRow(tr("settings.ai_models.main"), account.text("model_id"), models) { update("model_id", it) }
            // Save model is enabled only for a non-blank id that differs from the stored one.
            DraftText(draft, "model_id", "Custom model"); ActionButton("Save model", state, enabled = draft.text("model_id").isNotBlank() && draft.text("model_id") != account.text("model_id")) { update("model_id", draft.text("model_id")) }
            // The empty id is listed under the same-as-main label ahead of the real models.
            ChoiceRow(tr("settings.ai_models.auxiliary"), account.text("auxiliary_model_id"), mapOf("" to tr("settings.ai_models.same_as_main")) + models) { update("auxiliary_model_id", it) }
            ActionButton("Refresh models", state) { action("detect_models") }
            // Shown only when the account offers reasoning mode options.
            if (account.choices("reasoning_mode_options").isNotEmpty()) ChoiceRow(tr("Model reasoning mode"), account.text("reasoning_mode"), account.choices("reasoning_mode_options")) { update("reasoning_mode", it) }
            SwitchRow(tr("This model supports text only"), account.optBoolean("text_only_model_enabled"), enabled = !state.busy) { update("text_only_model_enabled", it) } }
            Group(tr("settings.context_limit.user_limit")) { ValueRow(tr("Detected limit"), account.text("detected_context_tokens"))
                DraftText(draft, "max_context_tokens", "settings.context_limit.user_limit", numeric = true)
                // The expanded limit is edited and sent only when the account data has that key.
                val dynamic = account.has("expanded_context_tokens")
                if (dynamic) DraftText(draft, "expanded_context_tokens", "settings.dynamic_context.expanded", numeric = true)
                // Limits are sent as the typed strings, with expanded_context_tokens added only
                // for dynamic accounts.
                ActionButton("Save", state, enabled = validContextLimits(draft.text("max_context_tokens"), draft.text("expanded_context_tokens"), dynamic)) { state.run { request("ai_accounts.update", obj("operation" to "update", "profile_id" to id, "max_context_tokens" to draft.text("max_context_tokens")).also { if (dynamic) it.put("expanded_context_tokens", draft.text("expanded_context_tokens")) }) } }
                if (account.text("kind") != "codex") { DraftText(draft, "request_timeout_seconds", "settings.settings_view.timeout.fcd28dc476", numeric = true)
                    // Enabled for whole seconds from 10 through 900; "5" or "abc" keep it
                    // disabled. The value is sent as an Int.
                    ActionButton("Save", state, enabled = draft.text("request_timeout_seconds").toIntOrNull()?.let { it in 10..900 } == true) { update("request_timeout_seconds", draft.text("request_timeout_seconds").toInt()) } } } }
        // Each pair maps an account flag to the label of its switch.
        2 -> Group(tr("Advanced")) { listOf("tool_use_enforcement_enabled" to "settings.settings_view.require_a_tool_call_when_the_model_promises.6fcb84374a", "compact_tool_history_enabled" to "Summarize older tool output").forEach { (field, title) ->
            SwitchRow(tr(title), account.optBoolean(field), enabled = !state.busy) { update(field, it) } } }
    }
    // After the dialog, deleting sends confirmed true and returns to the overview.
    ActionButton("settings.settings_view.delete_ai_account.dd24085acb", state, destructive = true) { state.confirm("settings.settings_view.delete_ai_account.dd24085acb", account.text("display_name")) { state.run { request("ai_accounts.update", obj("operation" to "delete", "profile_id" to id, "confirmed" to true)); onNavigate("") } } }
}

@Composable internal fun MediaSettings(state: SettingsState, path: List<String>, navigate: (String) -> Unit, onChange: (Boolean) -> Unit) {
    // The first path segment selects the category; an unknown one shows the unavailable notice.
    val category = state.data.child("media_settings").objects("categories").find { it.text("id") == path.firstOrNull() } ?: run { Text(tr("settings.ai_media.unavailable")); return }
    // A missing second segment means the new-profile view.
    val categoryId = category.text("id"); val profileId = path.getOrNull(1) ?: "new"
    // Each preset becomes an add button that names the profile after the preset title and then
    // returns to the category.
    if (profileId == "new") { Group(tr(category.text("titleKey"))) { category.objects("presets").forEach { preset ->
        ActionButton(preset.text("title"), state) { state.run { request("ai_accounts.update", obj("operation" to "add", "section" to "media", "category" to categoryId, "preset_id" to preset.text("id"), "name" to preset.text("title"))); navigate("media/$categoryId") } } } }
        return
    }
    // An id not found among the category's profiles shows the unavailable notice.
    val profile = category.objects("profiles").find { it.text("id") == profileId } ?: run { Text(tr("settings.ai_media.unavailable")); return }
    val tab = remember { mutableIntStateOf(0) }; val apiKey = remember { mutableStateOf("") }
    fun base() = mediaSettingsBase(categoryId, profile)
    // Sends a get request for this profile with model_id set to the candidate model.
    fun preview(model: String) { state.run { request("ai_accounts.get", base().put("model_id", model)) } }
    // Tab 0 edits accountFields; tab 1 edits modelFields.
    val fieldsKey = if (tab.intValue == 0) "accountFields" else "modelFields"
    // The edit map is reseeded from stored values whenever the profile, its revision, the tab or
    // the fields JSON changes, so a save, a reload or a tab switch drops local edits.
    val values = remember(profileId, profile.text("revision"), tab.intValue, profile.optJSONArray(fieldsKey)?.toString()) { mutableStateMapOf<String, String>().apply { profile.objects(fieldsKey).forEach { put(it.text("id"), it.text("value")) } } }
    val fields = profile.objects(fieldsKey)
    // Only fields edited away from the stored value count as changes
    val changes = fields.filter { values[it.text("id")] != it.text("value") }.associate { it.text("id") to (values[it.text("id")] ?: "") }.toMutableMap()
    // On the model tab, model_id is also compared with the profile's model. A stored model x with
    // a field value of y after a preview counts as a change even though the field itself matches.
    if (tab.intValue == 1 && values["model_id"] != profile.text("model")) values["model_id"]?.let { changes["model_id"] = it }
    // Reports dirtiness after every composition; a typed key alone counts as a change.
    SideEffect { onChange(changes.isNotEmpty() || apiKey.value.isNotEmpty()) }; DisposableEffect(profileId) { MediaSettingsDisposable(onChange) }
    Group(profile.text("name")) { ValueRow(tr("Model"), profile.text("model")); with(MediaSettingsDefaultAction(profile, state, category, profileId, changes, categoryId, apiKey)) { invoke() } }
    // Switching tabs with pending edits asks first. Confirming clears the key, and the new tab
    // value reseeds the edit map.
    SegmentedControl(tab.intValue, listOf(tr("Account"), tr("Model"))) { index -> if (changes.isEmpty() && apiKey.value.isEmpty()) tab.intValue = index else state.confirm("Discard changes", profile.text("name")) { apiKey.value = ""; tab.intValue = index } }
    Group(tr(if (tab.intValue == 0) "Account" else "Model")) {
        // current falls back to the stored value when the map has no entry for the id.
        fields.forEach { field -> val key = field.text("id"); val current = values[key] ?: field.text("value"); val title = tr(field.text("titleKey"))
            when (field.text("kind")) {
                "toggle" -> SwitchRow(title, current == "true", enabled = !state.busy && !profile.optBoolean("readOnly")) { values[key] = it.toString() }
                "choice" -> { val options = field.objects("options").associate { it.text("id") to tr(it.text("title")) } + if (current.isNotEmpty()) mapOf(current to current) else emptyMap()
                    // Picking a model also triggers a preview; picks made while read-only or busy
                    // are ignored.
                    ChoiceRow(title, current, options) { if (!profile.optBoolean("readOnly") && !state.busy) { values[key] = it; if (key == "model_id") preview(it) } }
                    if (field.optBoolean("allowsCustom")) { DraftField("Custom model", current, { values[key] = it }, enabled = !profile.optBoolean("readOnly") && !state.busy)
                        if (key == "model_id") ActionButton("Preview", state, enabled = current.isNotBlank()) { preview(current) } } }
                "text", "number" -> DraftField(title, current, { values[key] = it }, enabled = !profile.optBoolean("readOnly") && !state.busy, numeric = field.text("kind") == "number")
                else -> ValueRow(title, field.text("value"))
            } }
        // Read-only profiles get no key field and no save, refresh or delete action.
        if (!profile.optBoolean("readOnly")) {
            if (tab.intValue == 0) { DraftField("Access key", apiKey.value, { apiKey.value = it }, secret = true); Text(tr("settings.ai_media.key_unchanged"), style = MaterialTheme.typography.bodySmall) }
            // The request carries only the changed fields and, on the account tab, a non-empty
            // key. The key field is cleared after sending.
            ActionButton("Save", state, enabled = changes.isNotEmpty() || apiKey.value.isNotEmpty()) { state.run { request("ai_accounts.update", base().apply { put("operation", "update"); changes.forEach { (field, value) -> put(field, value) }; if (tab.intValue == 0 && apiKey.value.isNotEmpty()) put("api_key", apiKey.value) }); apiKey.value = "" } }
            // Refresh stays disabled while edits are pending.
            if (tab.intValue == 1 && profile.optBoolean("canDiscoverModels")) ActionButton("Refresh models", state, enabled = changes.isEmpty()) { state.run { request("ai_accounts.update", base().apply { put("operation", "detect_models") }) } }
            // After a confirmed delete, the route returns to the category list.
            ActionButton("Delete", state, destructive = true) { state.confirm("settings.settings_view.delete_ai_account.dd24085acb", profile.text("name")) { state.run { request("ai_accounts.update", base().apply { put("operation", "delete"); put("confirmed", true) }); navigate("media/$categoryId") } } }
        }
    }
}

/**
 * Each media request starts from this object of section, category, profile id and revision;
 * callers then add the operation and fields with put.
 */
internal fun mediaSettingsBase(categoryId: String, profile: JSONObject) = obj("section" to "media", "category" to categoryId, "profile_id" to profile.text("id"), "revision" to profile.text("revision"))

fun validContextLimits(normal: String, expanded: String?, dynamic: Boolean): Boolean {
    // Accepts only plain digit strings between 8000 and 2000000 tokens
    fun parse(value: String): Int? {
        val trimmed = value.trim()
        // A sign, decimal point, separator or inner space fails here, for example "8,000" or
        // "-9000".
        if (trimmed.isEmpty() || trimmed.any { !it.isDigit() }) return null
        // Digit strings beyond the Int range give null instead of throwing.
        val parsed = trimmed.toIntOrNull()
        return parsed?.takeIf { it in 8000..2_000_000 }
    }
    // An invalid normal limit fails whatever dynamic is.
    val limit = parse(normal) ?: return false
    // && binds tighter than ||, so without dynamic the expanded value is ignored. With it, the
    // expanded value must be valid and at least the limit: ("32000", "64000") passes, while
    // ("32000", "16000") and a null expanded value fail.
    return !dynamic || expanded != null && parse(expanded)?.let { it >= limit } == true
}
