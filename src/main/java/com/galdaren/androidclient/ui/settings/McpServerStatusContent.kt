/*
 * Draws the status block for one MCP server profile inside a column: an enabled switch, a
 * connection status row, an optional operation line, a connect-and-test button and, while a test
 * job exists, a cancel button. Changes go through McpState: the switch hands state.run an
 * McpSetProfileEnabled for this profile and the new value, and the test button calls
 * testConnection with the scope, controller and context held by the instance. The changed flag
 * comes from the caller and disables both controls while the profile has unsaved edits.
 */
package com.galdaren.androidclient.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.tr
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class McpServerStatusContent(
    private val profile: JSONObject,
    private val state: McpState,
    private val changed: Boolean,
    private val scope: CoroutineScope,
    private val controller: ClientController,
    private val context: Context
) {
    @Composable
    operator fun invoke(group: ColumnScope) {
        // The switch and the Test button share one rule: they are active only once loaded, while
        // nothing is busy, and when the profile has no unsaved edits.
        SwitchRow(
            tr(
                "ios.mcp.enabled"
            ), profile.optBoolean("enabled"), state.loaded && !state.busy && !changed
        ) { on ->
            state.run(
                McpSetProfileEnabled(
                    profile,
                    on
                )
            )
        }
        // Both the label and the value go through tr. The value key comes from mcpConnectionKey
        // for this profile, so the row shows the translation of that key rather than a raw status.
        ValueRow(
            tr(
                "Status"
            ),
            tr(
                mcpConnectionKey(profile)
            )
        )
        // A blank operation state hides this line.
        if (state.operationState.isNotBlank()) {
            // The operation state is mapped to a key by mcpOperationKey before translation.
            Text(tr(
                mcpOperationKey(state.operationState)
            ), style = MaterialTheme.typography.bodySmall)
        }
        Button(
            { testConnection(profile, state, scope, controller, context) },
            enabled = state.loaded && !state.busy && !changed,
            content = McpButtonLabels.connectAndTestLabel
        )
        // The cancel button appears only while a test job exists. On click it reads state.testJob
        // again and cancels whichever job is current then, or nothing if it has cleared.
        val job = state.testJob
        if (job != null) {
            TextButton(
                { state.testJob?.cancel() },
                content = McpButtonLabels.cancelAuthorizationLabel
            )
        }
    }

}
