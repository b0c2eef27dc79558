/*
 * Builds the Compose settings screen for MCP servers: with no id in the path it shows the server
 * list, otherwise the form for one server, or a blank form for the id "new". Load, busy, error and
 * test state live in an McpState remembered per controller. Each editable field is a local draft
 * seeded from the profile's "draft" object and compared with it to decide whether anything is
 * unsaved. Leaving, reloading and deleting pass through confirmation dialogs, and testConnection
 * runs a timed connection test in the screen's coroutine scope. The private row, field and cycle
 * helpers translate what they are given, so most strings passed to them are keys rather than text.
 */
package com.galdaren.androidclient.ui.settings

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.net.McpOAuthSession
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.Confirm
import com.galdaren.androidclient.ui.ErrorNotice
import com.galdaren.androidclient.ui.Form
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.NavRow
import com.galdaren.androidclient.ui.Page
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.strings
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Entry point for the MCP settings route; the first path segment picks the server, null meaning
 * the list and "new" a blank form.
 */
@Composable
fun McpSettingsScreen(
    controller: ClientController,
    path: List<String>,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit
) {
    // Keying on the controller and the first segment discards every remembered draft, dialog flag
    // and McpState when either changes, so one server's edits never carry into another's form.
    key(controller, path.firstOrNull()) {
        McpSettingsRoute(controller, path, onNavigate, onBack)
    }
}

@Composable
private fun McpSettingsRoute(
    controller: ClientController,
    path: List<String>,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val state = remember(controller) { McpState(controller, scope) }
    val context = LocalContext.current
    val id = path.firstOrNull()
    // On each entry the old profiles and loaded flag are cleared before the reload, so the form
    // shows its loading placeholders instead of a previous server's data; detailId is null for
    // both the list and "new".
    LaunchedEffect(controller, id) {
        state.detailId = id.takeUnless { it == null || it == "new" }
        state.profiles = emptyList()
        state.loaded = false
        state.run(ReloadMcpState())
    }
    DisposableEffect(controller) { McpRouteDisposeEffect(state, controller) }
    // Bumped only by a confirmed discard-and-reload; as part of draftIdentity it resets the drafts
    // even when the reloaded profile's JSON is identical.
    var reloadGeneration by remember(id) { mutableIntStateOf(0) }
    // Ids match case-insensitively, and the profile stays null while profiles is empty.
    val profile = state.profiles.firstOrNull { it.text("id").equals(id, ignoreCase = true) }
    val isNew = id == "new"
    // Generated once per id and handed to state.save for a new server, so every save from the same
    // new form passes the same value.
    val pendingId = remember(id) { UUID.randomUUID().toString() }
    // Drafts are reset whenever the loaded profile changes or a reload is requested.
    val draftIdentity = "$reloadGeneration:${profile?.toString() ?: id}"
    // With no profile, as for "new", every draft starts from an empty object, so the name and
    // endpoint are blank and the two modes fall back to "none" and "automatic".
    val initial = profile?.child("draft") ?: JSONObject()
    val nameState = remember(draftIdentity) { mutableStateOf(initial.text("name")) }; var name by nameState
    val endpointState = remember(draftIdentity) { mutableStateOf(initial.text("endpoint")) }; var endpoint by endpointState
    val authState = remember(draftIdentity) {
        mutableStateOf(initial.text("authenticationMode").ifBlank { "none" })
    }; var authenticationMode by authState
    val clientIdState = remember(draftIdentity) { mutableStateOf(initial.text("oauthClientID")) }; var clientId by clientIdState
    val clientAuthState = remember(draftIdentity) {
        mutableStateOf(initial.text("oauthClientAuthentication").ifBlank { "automatic" })
    }; var clientAuth by clientAuthState
    // Stored secrets are never loaded into drafts: the bearer token and client secret start empty,
    // and any typed text counts as a change.
    val bearerState = remember(draftIdentity) { mutableStateOf("") }; var bearer by bearerState
    val clientSecretState = remember(draftIdentity) { mutableStateOf("") }; var clientSecret by clientSecretState
    // Each header keeps its stored id as original, which is blank for headers added here, and
    // starts with an empty value; only the names are prefilled.
    val headersState = remember(draftIdentity) { mutableStateOf(initial.objects("customHeaders").map { McpHeaderDraft(it.text("id"), it.text("name"), "") }) }; var headers by headersState
    // These dialog flags are not keyed on draftIdentity, so a reload leaves an open dialog open.
    val deleteState = remember { mutableStateOf(false) }; var delete by deleteState
    val allowAllState = remember { mutableStateOf(false) }; var allowAllConfirmation by allowAllState
    var discard by remember { mutableStateOf(false) }
    var shouldReloadOnDiscard by remember { mutableStateOf(false) }
    // Without a profile, the permission drafts default to "approveChanges" and an empty map;
    // toolPermissions is read as tool name to permission value.
    val permissionModeState = remember(draftIdentity) { mutableStateOf(profile?.text("permissionMode") ?: "approveChanges") }; var permissionMode by permissionModeState
    val permissionsState = remember(draftIdentity) { mutableStateOf(profile?.child("toolPermissions")?.let { o -> o.keys().asSequence().associateWith { o.text(it) } } ?: emptyMap<String, String>()) }; var permissions by permissionsState
    val initialPermissions = profile?.child("toolPermissions")?.let { o -> o.keys().asSequence().associateWith { o.text(it) } } ?: emptyMap()
    val initialHeaders = initial.objects("customHeaders").map { McpHeaderDraft(it.text("id"), it.text("name"), "") }
    // The same "none" and "automatic" defaults are applied to both sides of each comparison, and
    // headers compare as whole lists, so editing, adding or flagging a header all make the form
    // dirty.
    val dirty = name != initial.text("name") || endpoint != initial.text("endpoint") || authenticationMode != initial.text("authenticationMode").ifBlank { "none" } || clientId != initial.text("oauthClientID") || clientAuth != initial.text("oauthClientAuthentication").ifBlank { "automatic" } || bearer.isNotEmpty() || clientSecret.isNotEmpty() || headers != initialHeaders
    val permissionsDirty = permissionMode != (profile?.text("permissionMode") ?: "approveChanges") || permissions != initialPermissions
    val hasChanges = dirty || permissionsDirty
    // Unsaved changes or a running test turn leaving into a discard prompt whose confirmation goes
    // back instead of reloading.
    fun leave() { if (!hasChanges && !state.busy) onBack() else { shouldReloadOnDiscard = false; discard = true } }
    // The system back gesture is intercepted only while there is something to lose; otherwise it
    // falls through to the default handling.
    BackHandler(hasChanges || state.busy, onBack = ::leave)
    Page(
        tr(if (id == null) "MCP" else if (isNew) "ios.mcp.new_server" else "ios.mcp.server"), ::leave,
        {
            // The page's refresh action reloads directly when nothing is unsaved; otherwise it
            // asks first and reloads only after the discard is confirmed.
            if (hasChanges) {
                shouldReloadOnDiscard = true
                discard = true
            } else state.run(ReloadMcpState())
        }
    ) { padding -> Form(padding) {
        // The server list is McpFormContent's; the sections below are one server's.
        if (id == null) {
            // The drafts are passed as MutableState holders, not values, so the list content reads
            // and writes the same state this route owns.
            McpFormContent(state, id, onNavigate, profile, isNew, nameState, endpointState, authState, bearerState, clientAuthState, clientIdState, clientSecretState, headersState,
                pendingId, dirty, hasChanges, scope, controller, context, permissionModeState, permissionsState, allowAllState, deleteState)(this)
            return@Form
        }
        section(tr("settings.mcp.connection")) {
            // A loaded id with no matching profile is shown through a stub object that has no
            // "enabled" flag, which mcpConnectionKey reports as disabled.
            row("ios.mcp.state", if (isNew) "settings.mcp.new" else if (!state.loaded) "settings.mcp.loading" else mcpConnectionKey(profile ?: JSONObject().put("connectionState", "inactive")), enabled = state.loaded && !isNew)
            state.error?.let { field("settings.mcp.connection_error", mcpErrorKey(it), enabled = false) }
            // Before the first load only blank, disabled placeholders appear, and the section ends
            // before the save row.
            if (!state.loaded) {
                field("settings.mcp.endpoint", "", enabled = false)
                field("settings.mcp.authentication", "", enabled = false)
                return@section
            }
            if (profile != null) {
                // While busy, the key is computed from "busy", which mcpOperationKey has no case
                // for, so the button reads connect-and-test; tapping it then cancels the running
                // test instead of starting another.
                val operationKey = mcpOperationKey(if (state.busy) "busy" else state.operationState)
                // A completed test puts a check on the row and disables it.
                row("ios.mcp.connection_status", operationKey, ready = operationKey == mcpOperationKey("completed"), enabled = operationKey != mcpOperationKey("completed"), secondaryAction = true, action = {
                    if (state.busy) state.testJob?.cancel() else testConnection(profile, state, scope, controller, context)
                })
                row("ios.mcp.disconnect_logout", "ios.mcp.disconnect_logout", enabled = !state.busy && !isNew, destructive = true, action = { state.disconnect(profile) })
                row("ios.mcp.remove", "ios.mcp.remove", enabled = !state.busy && !isNew, destructive = true, action = { delete = true })
            }
            val fieldsEnabled = state.loaded && !state.busy
            field("settings.mcp.name", name, onValueChange = { name = it }, enabled = fieldsEnabled)
            field("settings.mcp.endpoint", endpoint, onValueChange = { endpoint = it }, enabled = fieldsEnabled)
            // The authentication mode can be cycled only while the fields are enabled; otherwise
            // no selector is shown.
            if (fieldsEnabled) {
                cycle(
                    "settings.mcp.authentication",
                    listOf("none"
                        to tr("ios.mcp.authentication.none"),
                        "static_bearer"
                            to tr("ios.mcp.authentication.bearer"),
                        "oauth"
                            to tr("ios.mcp.authentication.oauth")),
                    selected = authenticationMode,
                    onSelect = { authenticationMode = it })
            }
            // While a test runs, blank placeholders stand in for the credential and header fields,
            // and the save row is not shown.
            if (!state.loaded || state.busy) { field("settings.mcp.authentication.static_bearer", ""); field("settings.mcp.oauth.client_id", ""); field("ios.mcp.oauth_client_authentication", ""); field("ios.mcp.oauth_credentials_placeholder", ""); field("ios.mcp.client_secret", ""); field("ios.mcp.custom_headers", ""); return@section }
            // The help key only reports whether a bearer token is already stored; the typed value
            // is trimmed on every change.
            if (authenticationMode == "static_bearer") field("settings.mcp.authentication.static_bearer", bearer, onValueChange = { bearer = it.trim() }, secure = true, help = if (initial.optBoolean("hasStoredBearerToken")) "ios.mcp.bearer_status.stored" else "ios.mcp.bearer_status.missing")
            if (authenticationMode == "oauth") {
                field("settings.mcp.oauth.client_id", clientId, onValueChange = { clientId = it.trim() }, help = "ios.mcp.optional")
                // This runs during composition, so emptying the client id drops any typed secret
                // at once and a secret is never saved without a client id.
                if (clientId.isBlank()) clientSecret = ""
                val hasClientId = clientId.isNotBlank()
                // With no client id, the client authentication mode is chosen; with one, the
                // secret field is shown instead. The two never appear together.
                if (!hasClientId) cycle("ios.mcp.oauth_client_authentication", listOf("automatic" to tr("ios.mcp.oauth_client_authentication.automatic"), "none" to tr("ios.mcp.oauth_client_authentication.none")), selected = clientAuth, onSelect = { clientAuth = it })
                if (hasClientId) field("ios.mcp.client_secret", clientSecret, onValueChange = { clientSecret = it.trim() }, secure = true, help = if (initial.optBoolean("hasStoredClientSecret")) "ios.mcp.credential_status.stored" else "ios.mcp.credential_status.missing")
                else field("ios.mcp.oauth_credentials_placeholder", "", enabled = false)
            }
            // Names are grouped after trimming, among headers not flagged removed, and a group
            // counts only if it holds a new header: a stored "X" plus a new " X" is a duplicate,
            // while two stored "X" headers are not.
            val duplicates = headers.filter { !it.removed }.groupBy { it.name.trim() }.filterValues { it.size > 1 && it.any { header -> header.original.isBlank() } }.keys
            // These are indices into headers, not copies, so the edit and remove actions below
            // write to the right element of the full list, flagged entries included.
            val visibleHeaders = headers.mapIndexedNotNull { index, value -> index.takeIf { !value.removed } }
            field("ios.mcp.custom_headers", if (visibleHeaders.isEmpty()) "ios.mcp.headers_status.none" else tr("ios.mcp.headers_status.configured", mapOf("count" to visibleHeaders.size)))
            visibleHeaders.forEach { index ->
                val header = headers[index]
                field("ios.mcp.header_name", header.name) { new -> headers = headers.toMutableList().also { it[index] = it[index].copy(name = new) } }
                field("ios.mcp.header_value", header.value, secure = true, help = if (header.original.isBlank()) "ios.mcp.header_value_help.new" else "ios.mcp.header_value_help.existing") { new -> headers = headers.toMutableList().also { it[index] = it[index].copy(value = new) } }
                // A header added here is dropped outright, while a stored one stays in the list,
                // flagged removed and with its original id, which also makes the list differ from
                // initialHeaders.
                row("ios.mcp.remove_header", "ios.mcp.header_delete_help", destructive = true, action = { headers = if (header.original.isBlank()) headers.filterIndexed { current, _ -> current != index } else headers.toMutableList().also { it[index] = it[index].copy(removed = true) } })
            }
            // Adding is blocked while any visible header's name is a duplicate, and each duplicate
            // name gets one error notice below.
            row("ios.mcp.add_header", "ios.mcp.add_header_help", enabled = visibleHeaders.none { index -> headers[index].name.trim() in duplicates }, action = { headers = headers + McpHeaderDraft("", "", "") })
            duplicates.forEach { field("ios.mcp.header_name", "settings.mcp.header_name_duplicate", enabled = false, invalid = true) }
            // If both groups changed, state.save sends the permission edits after the connection
            // fields. Permission edits alone go through savePermissions.
            row("settings.save", "settings.save", enabled = hasChanges && !state.busy, action = {
                if (dirty) state.save(name, endpoint, authenticationMode, clientId, clientAuth, bearer, clientSecret, headers, profile, isNew, pendingId, onNavigate, (permissionMode to permissions).takeIf { permissionsDirty })
                else if (permissionsDirty) state.savePermissions(permissionMode, permissions)
            })
        }
        // Enabling and disabling the server, with its status and test.
        profile?.let { Group(tr("ios.mcp.connection")) { McpServerStatusContent(it, state, hasChanges, scope, controller, context)(this) } }
        section(tr("settings.mcp.tools")) {
            // Placeholders replace the tool rows until loaded and during a test, and without a
            // profile the section stays empty.
            if (!state.loaded || state.busy) {
                field("settings.mcp.discovered", "", enabled = false)
                field("settings.mcp.permissions", "", enabled = false)
                return@section
            }
            val active = profile ?: return@section
            // Profiles without modernPermissionMode get a fixed approve-changes label; others get
            // one row per ToolPermissionMode, with a check on the draft mode.
            if (!active.has("modernPermissionMode")) field("settings.mcp.permission_mode", "settings.mcp.permissions.approve_changes", enabled = false, help = "ios.mcp.permission_modern_unavailable")
            else ToolPermissionMode.entries.forEach { mode ->
                row(
                    mode.labelKey,
                    mode.detailKey,
                    ready = permissionMode == mode.wireValue,
                    action = {
                        if (mode == ToolPermissionMode.ALLOW_ALL && permissionMode != ToolPermissionMode.ALLOW_ALL.wireValue) {
                            // Switching to allow-all goes through the warning dialog, which sets
                            // the mode; reselecting it or picking another mode changes the draft
                            // directly.
                            allowAllConfirmation = true
                        } else {
                            permissionMode = mode.wireValue
                        }
                    }
                )
            }
            val tools = active.objects("tools")
            if (tools.isEmpty()) {
                // With no tools, a connected server reports that it has none, and every other
                // connection state shows the disconnected message.
                val discoverKey = when (active.text("connectionState")) {
                    "connected" -> "settings.mcp.no_tools"
                    else -> "settings.mcp.tools_disconnected"
                }
                field("settings.mcp.discovered", discoverKey, enabled = false)
                return@section
            }
            // Each tool shows its description and schema summary on separate lines, leaving out a
            // blank description or a null summary.
            tools.forEach { tool ->
                val schema = tool.child("inputSchema").let(::schemaSummary)
                field(tool.text("name"), listOfNotNull(tool.text("description").ifBlank { null }, schema).joinToString("\n"), enabled = false)
                // A tool without a draft entry takes its defaultPermission, or "approve" when that
                // is blank; for example, no draft and an empty default give "approve".
                val current = permissions[tool.text("name")] ?: tool.text("defaultPermission").ifBlank { "approve" }
                // Under allow-all, every option row is checked and disabled, so the per-tool
                // choices stay in the draft map but cannot change until another mode is picked.
                listOf("allow" to "settings.mcp.permissions.allow", "approve" to "settings.mcp.permissions.approve", "deny" to "settings.mcp.permissions.deny").forEach { (value, labelKey) ->
                    row(
                        labelKey,
                        "",
                        ready = permissionMode == "allowAll" || current == value,
                        enabled = permissionMode != "allowAll",
                        action = { permissions = permissions + (tool.text("name") to value) }
                    )
                }
            }
        }
    } }
    // The dialog shows the draft name rather than the stored one, and the deletion runs on
    // McpState with onBack passed along.
    if (delete) profile?.let { mcp -> Confirm(tr("ios.mcp.delete_title"), name, onDismiss = { delete = false }) { state.run { deleteAndBack(mcp, onBack) } } }
    if (allowAllConfirmation) Confirm(
        tr("settings.mcp.allow_all.warning.title"),
        tr("settings.mcp.allow_all.warning.detail"),
        onDismiss = { allowAllConfirmation = false },
        confirm = {
            if (state.loaded && !state.busy) {
                // The mode is applied only when nothing is loading or testing; otherwise
                // confirming leaves the draft as it was.
                permissionMode = "allowAll"
            }
        }
    )
    // Confirming always cancels a running test first; a reload then resets the drafts by bumping
    // reloadGeneration, while leaving goes back with nothing saved.
    if (discard) Confirm(tr("ios.mcp.discard_title"), "", onDismiss = { discard = false }) { state.testJob?.cancel(); if (shouldReloadOnDiscard) { reloadGeneration++; state.run(ReloadMcpState()) } else onBack() }
}

/**
 * Runs at most one test at a time: busy is set before the launch so a second tap returns early,
 * and the finally block clears busy and testJob however the test ends.
 */
internal fun testConnection(profile: JSONObject?, state: McpState, scope: CoroutineScope, controller: ClientController, context: Context) {
    if (profile == null || state.busy) return
    state.busy = true
    state.error = null
    // The Job is stored so the status row and the discard dialog can cancel it.
    state.testJob = scope.launch {
        // A Ref lets runTestConnection hand back the host's operation id, which the finally block
        // can still read after a timeout, cancellation or failure.
        val operationId = Ref.ObjectRef<String?>()
        // Each test gets a fresh OAuth session, closed in finally, and the controller's
        // external-authentication flag stays on for the same span.
        val oauth = McpOAuthSession()
        controller.setExternalAuthenticationActive(true)
        try {
            // The whole test, including any OAuth step, is limited to 180,000 ms, three minutes.
            withTimeout(180_000) {
                runTestConnection(state, profile, oauth, operationId, context)
            }
        } catch (error: CancellationException) {
            // A timeout is also a CancellationException, so it lands here too; the form is marked
            // unloaded, the operation shows as cancelled, and rethrowing lets the coroutine still
            // end as cancelled.
            state.loaded = false
            state.operationState = "cancelled"
            throw error
        } catch (error: Exception) {
            // The form stays loaded. The message is stored as an error code for mcpErrorKey. Text
            // it does not recognise falls back to the generic operation-failed key.
            state.error = error.message ?: "connection_failed"
        } finally {
            oauth.close()
            // An operation still running on the host (the test was cancelled, timed out or failed)
            // is cancelled there too.
            operationId.element?.let {
                // The coroutine may already be cancelled here. Without NonCancellable, the first
                // suspension inside cancelOperationWithTimeout would throw and the host's operation
                // would keep running.
                withContext(NonCancellable) {
                    cancelOperationWithTimeout(state, profile, it)
                }
            }
            // These are cleared only after the host-side cancel above has returned, so busy stays
            // set until then.
            controller.setExternalAuthenticationActive(false)
            state.busy = false
            state.testJob = null
        }
    }
}

/**
 * Disabled wins over any connection state; among enabled profiles only "connected", "connecting"
 * and "failed" have their own keys, and anything else, such as "inactive", reads as disconnected.
 */
internal fun mcpConnectionKey(profile: JSONObject) = if (!profile.optBoolean("enabled")) "ios.mcp.disabled" else when (profile.text("connectionState")) { "connected" -> "ios.mcp.connected"; "connecting" -> "ios.mcp.connecting"; "failed" -> "ios.mcp.connection_failed"; else -> "ios.mcp.disconnected" }
/**
 * "completed" shares the connected key, and unknown states, "busy" included, fall back to
 * connect-and-test.
 */
internal fun mcpOperationKey(state: String) = when (state) { "completed" -> "ios.mcp.connected"; "failed" -> "ios.mcp.connection_failed"; "connecting" -> "ios.mcp.connecting"; "cancelled" -> "ios.mcp.error_cancelled"; else -> "ios.mcp.connect_and_test" }
/**
 * For example, "busy" becomes "ios.mcp.error_busy", "unverified" shares the connection-lost key,
 * and free text such as an exception message falls back to operation-failed.
 */
internal fun mcpErrorKey(code: String) = when (code) {
    "unverified", "connection_lost" -> "ios.mcp.error_connection_lost"
    "connection_failed", "configuration_changed", "busy", "reload_failed", "cancelled" -> "ios.mcp.error_$code"
    else -> "ios.mcp.error_operation_failed"
}

/** The tool permission modes a modern profile offers, with their wire values and label keys. */
internal enum class ToolPermissionMode(val wireValue: String, val labelKey: String, val detailKey: String) {
    /**
     * The entries appear in this order as the mode rows, and permissionMode holds the wireValue.
     */
    APPROVE_CHANGES("approveChanges", "settings.mcp.permissions.approve_changes", "settings.mcp.permission.approve_changes.detail"),
    ALLOW_ALL("allowAll", "settings.mcp.permissions.allow_all", "settings.mcp.permission.allow_all.detail"),
    CUSTOM("custom", "settings.mcp.permissions.custom", "settings.mcp.permission.custom.detail"),
}

/** The tool's parameters from its input schema, required ones marked with *; null when it has none. */
internal fun schemaSummary(schema: JSONObject): String? {
    // Properties {path, mode} with required ["path"] give "path*, mode", in the order keys()
    // returns them; a schema with no properties gives null, not an empty string.
    val required = schema.strings("required").toSet()
    return schema.child("properties").keys().asSequence().map { if (it in required) "$it*" else it }.toList().takeIf { it.isNotEmpty() }?.joinToString(", ")
}

/** One titled group of a server's rows. */
@Composable
private fun section(title: String, content: @Composable ColumnScope.() -> Unit) = Group(title, content)

/**
 * A row of [title] and [value] (keys). With an [action] it is tapped: a check marks it [ready], and
 * for a secondary action the value is the row's button.
 */
@Composable
private fun row(title: String, value: String, ready: Boolean = false, enabled: Boolean = true, secondaryAction: Boolean = false, destructive: Boolean = false, action: (() -> Unit)? = null) {
    // The value is hidden when it is empty or equal to the title, so rows such as remove, whose
    // title and value are the same key, show only the title.
    val shown = if (value.isEmpty() || value == title) null else tr(value)
    // Without an action the row is read-only and the flags are ignored; with a secondary action
    // only the text button, labelled with the value, can be tapped.
    when {
        action == null -> ValueRow(tr(title), shown.orEmpty())
        secondaryAction -> Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr(title), Modifier.weight(1f)); TextButton(action, enabled = enabled) { Text(shown.orEmpty()) }
        }
        else -> NavRow(tr(title), if (ready) Icons.Filled.Check else null, value = shown, enabled = enabled, titleColor = if (destructive) MaterialTheme.colorScheme.error else Color.Unspecified, onClick = action)
    }
}

/** A text field when [onValueChange] is given, else a row showing [value] (a key); [help] is a key shown below it. */
@Composable
private fun field(title: String, value: String, enabled: Boolean = true, secure: Boolean = false, help: String? = null, invalid: Boolean = false, onValueChange: ((String) -> Unit)? = null) {
    // An invalid row shows only tr(value) as an error notice and drops its title, while help is
    // added below in every branch.
    if (onValueChange != null) DraftField(title, value, onValueChange, secret = secure, enabled = enabled)
    else if (invalid) ErrorNotice(tr(value)) else ValueRow(tr(title), tr(value))
    help?.let { Text(tr(it), Modifier.padding(horizontal = 14.dp), style = MaterialTheme.typography.bodySmall) }
}

/** A row whose tap moves to the next of [options] (id to label). */
@Composable
private fun cycle(title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) =
    NavRow(tr(title), value = options.firstOrNull { it.first == selected }?.second ?: selected) { onSelect(options[(options.indexOfFirst { it.first == selected } + 1) % options.size].first) }
