/*
 * Builds the Compose form for editing one MCP server profile: name, endpoint, an authentication
 * mode, and the credentials that mode needs. Every input writes straight back into a
 * caller-supplied MutableState, so the form itself holds no state. The McpState flags gate the
 * controls: busy disables editing, and loaded together with the other checks gates saving. The
 * save button hands the state holders and the profile JSON to McpSaveProfile through state.run.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.ui.ChoiceRow
import com.galdaren.androidclient.ui.tr
import java.util.UUID
import org.json.JSONObject

/**
 * Renders the MCP profile editor into a column; all drafts live in caller-owned states, so edits
 * survive recomposition and reach McpSaveProfile unchanged.
 */
internal class McpSettingsColumnContent(
    private val nameState: MutableState<String>,
    private val state: McpState,
    private val endpointState: MutableState<String>,
    private val authState: MutableState<String>,
    private val bearerState: MutableState<String>,
    private val profile: JSONObject?,
    private val clientAuthState: MutableState<String>,
    private val clientIdState: MutableState<String>,
    private val clientSecretState: MutableState<String>,
    private val headersState: MutableState<List<McpHeaderDraft>>,
    private val newId: String,
    private val isNew: Boolean,
    private val onNavigate: (String) -> Unit,
    private val profileChanged: Boolean,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        DraftField(
            "ios.mcp.name",
            nameState.value,
            { nameState.value = it },
            enabled = !state.busy,
        )
        DraftField(
            "Server URL",
            endpointState.value,
            { endpointState.value = it },
            enabled = !state.busy,
        )
        // ChoiceRow takes no enabled flag here, so the lambda ignores picks while busy. Switching
        // mode keeps the other modes' drafts in their states.
        ChoiceRow(
            tr("ios.mcp.authentication"),
            authState.value,
            mapOf(
                "none" to tr("ios.mcp.none"),
                "bearer" to "Bearer token",
                "oauth" to "OAuth",
                "customHeaders" to tr("ios.mcp.custom_headers"),
            ),
        ) { if (!state.busy) authState.value = it }
        // Only "bearer" and "oauth" get a branch. "none" shows nothing extra, and "customHeaders"
        // is drawn by the separate block below.
        when (authState.value) {
            "bearer" -> {
                DraftField("ios.access_token.f69d5c7e6e", bearerState.value, { bearerState.value = it }, true, enabled = !state.busy)
                // optBoolean yields false when the key is absent, and a null profile makes the
                // comparison false, so the saved-token note appears only for a stored profile that
                // reports a token.
                if (profile?.optBoolean("hasBearerToken") == true) Text(tr("ios.mcp.saved_keep"), style = MaterialTheme.typography.bodySmall)
            }
            "oauth" -> {
                ChoiceRow(tr("ios.mcp.oauth_client"), clientAuthState.value, mapOf("automatic" to tr("ios.mcp.automatic"), "clientSecretBasic" to "client_secret_basic", "clientSecretPost" to "client_secret_post")) { if (!state.busy) clientAuthState.value = it }
                // The client ID and secret fields show only for the two explicit client-auth
                // methods, not for "automatic". Their drafts stay in state while hidden.
                if (clientAuthState.value != "automatic") {
                    DraftField("ios.custom_oauth_client_id.ba3eed347c", clientIdState.value, { clientIdState.value = it }, enabled = !state.busy)
                    DraftField("Client secret", clientSecretState.value, { clientSecretState.value = it }, true, enabled = !state.busy)
                    if (profile?.optBoolean("hasOAuthClientSecret") == true) Text(tr("ios.mcp.saved_keep"), style = MaterialTheme.typography.bodySmall)
                }
                // Tells the user either that an OAuth grant is already stored or what happens
                // after saving, based on the profile's hasOAuthToken flag.
                Text(tr(if (profile?.optBoolean("hasOAuthToken") == true) "ios.mcp.oauth_grant_saved" else "ios.mcp.after_save"), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (authState.value == "customHeaders") {
            headersState.value.forEachIndexed { index, header ->
                DraftField("ios.mcp.header_name", header.name, { value -> headersState.value = headersState.value.toMutableList().also { it[index] = header.copy(name = value) } }, enabled = !state.busy)
                DraftField("ios.mcp.secret_value", header.value, { value -> headersState.value = headersState.value.toMutableList().also { it[index] = header.copy(value = value) } }, true, enabled = !state.busy)
                // Deletion is by position. With drafts [a, b, c], removing index 1 keeps [a, c].
                TextButton({ headersState.value = headersState.value.filterIndexed { valueIndex, _ -> valueIndex != index } }, enabled = !state.busy) { Icon(Icons.Filled.Delete, tr("ios.remove_header"), Modifier.size(18.dp)) }
            }
            // A new row gets a random UUID id and an empty name and value. The button disables
            // once the list holds 32 entries, so with 31 rows one more can be added.
            TextButton(
                { headersState.value = headersState.value + McpHeaderDraft(UUID.randomUUID().toString(), "", "") },
                enabled = !state.busy && headersState.value.size < 32,
            ) { Icon(Icons.Filled.Add, tr("ios.add_header"), Modifier.size(18.dp)) }
        }

        // Saving needs a loaded, idle state, a change to the profile, and a non-blank name and
        // URL. The state objects themselves are passed to McpSaveProfile, not copies of their
        // current values.
        Button(
            onClick = {
                state.run(
                    McpSaveProfile(
                        profile,
                        newId,
                        isNew,
                        onNavigate,
                        nameState,
                        endpointState,
                        authState,
                        clientIdState,
                        clientAuthState,
                        headersState,
                        bearerState,
                        clientSecretState,
                    )
                )
            },
            enabled = state.loaded && !state.busy && profileChanged && nameState.value.isNotBlank() && endpointState.value.isNotBlank(),
        ) { Text(tr("settings.save")) }
    }
}
