/*
 * Renders one tappable row per profile in the state, titled with the draft's name and valued with
 * a translated connection label. Tapping a row navigates to a route built from the profile id.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.NavRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr

/**
 * Lists each MCP profile as a navigation row leading to its detail screen.
 */
internal class McpProfileNavRows(
    private val state: McpState,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // Rows follow the order of state.profiles, and an empty list renders nothing.
        state.profiles.forEach { profile ->
            val draft = profile.child("draft")
            NavRow(
                title = draft.text("name"),
                value = tr(mcpConnectionKey(profile)),
                onClick = { onNavigate("settings/integrations/mcp/${profile.text("id")}") }
            )
        }
    }
}
