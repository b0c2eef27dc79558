/*
 * Renders the body of the MCP settings screen inside a column. With no id it shows the profile
 * rows and an add button; with an id it shows the connection form. A saved profile also gets its
 * status, tool permissions, resource names, a catalog note and a delete button. All editable
 * values come in as MutableState holders, so the caller owns them and their lifetime. This class
 * only reads McpState flags to decide what to show and when buttons are enabled.
 */
package com.galdaren.androidclient.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.ErrorNotice
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.strings
import com.galdaren.androidclient.ui.tr
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class McpFormContent(
    private val state: McpState,
    private val id: String?,
    private val onNavigate: (String) -> Unit,
    private val profile: JSONObject?,
    private val isNew: Boolean,
    private val nameState: MutableState<String>,
    private val endpointState: MutableState<String>,
    private val authState: MutableState<String>,
    private val bearerState: MutableState<String>,
    private val clientAuthState: MutableState<String>,
    private val clientIdState: MutableState<String>,
    private val clientSecretState: MutableState<String>,
    private val headersState: MutableState<List<McpHeaderDraft>>,
    private val newId: String,
    private val profileChanged: Boolean,
    private val changed: Boolean,
    private val scope: CoroutineScope,
    private val controller: ClientController,
    private val context: Context,
    private val permissionModeState: MutableState<String>,
    private val permissionsState: MutableState<Map<String, String>>,
    private val allowAllConfirmationState: MutableState<Boolean>,
    private val deleteConfirmationState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The progress bar sits above everything else, so it stays visible in both the list and
        // the form view.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The raw error is passed through mcpErrorKey before translation, so the notice shows a
        // localized message rather than the error text itself.
        state.error?.let { ErrorNotice(tr(mcpErrorKey(it))) }
        // This appears only when nothing has loaded and an error exists, so the user is warned the
        // result of the last action is unknown.
        if (!state.loaded && state.error != null) Text(tr("ios.mcp.outcome_unverified"))
        // A null id means the list view; any non-null id, including a new one, means the form
        // view.
        if (id == null) {
            Group(content = { McpProfileNavRows(state, onNavigate).run { Content() } })
            // Adding is enabled only once loading has finished and no request is running, so a new
            // profile is never started from a partial or in-flight state.
            Button({ onNavigate("settings/integrations/mcp/new") }, enabled = state.loaded && !state.busy, content = McpButtonLabels.addServerLabel)
        } else if (profile != null || isNew) {
            Group(
                tr("Connection"),
                content = McpSettingsColumnContent(
                    nameState,
                    state,
                    endpointState,
                    authState,
                    bearerState,
                    profile,
                    clientAuthState,
                    clientIdState,
                    clientSecretState,
                    headersState,
                    newId,
                    isNew,
                    onNavigate,
                    profileChanged
                )
            )

            // A new, unsaved profile has no savedProfile, so it shows just the connection form;
            // status, permissions and deletion need a stored profile.
            profile?.let { savedProfile ->
                Group(
                    tr("ios.mcp.connection"),
                    content = {
                        McpServerStatusContent(
                            savedProfile,
                            state,
                            changed,
                            scope,
                            controller,
                            context
                        )(this)
                    }
                )
                Group(
                    tr("ios.mcp.tool_permissions"),
                    content = {
                        McpToolPermissionsContent(
                            state,
                            permissionModeState,
                            savedProfile,
                            permissionsState,
                            profileChanged,
                            allowAllConfirmationState
                        )(this)
                    }
                )
                // An empty or absent resourceNames list hides the whole group instead of showing
                // an empty one.
                if (savedProfile.strings("resourceNames").isNotEmpty()) {
                    Group(content = McpResourceNamesContent(savedProfile))
                }
                // optBoolean yields false when the key is missing, so the catalog-limit note
                // appears only when the flag is explicitly true.
                if (savedProfile.optBoolean("catalogWasTruncated")) {
                    Text(tr("ios.mcp.catalog_limit"), style = MaterialTheme.typography.bodySmall)
                }
                // The button only raises the confirmation flag and does not delete anything; it is
                // gated exactly like the add button.
                TextButton({ deleteConfirmationState.value = true }, enabled = state.loaded && !state.busy, content = McpButtonLabels.deleteServerLabel)
            }
        }
    }
}
