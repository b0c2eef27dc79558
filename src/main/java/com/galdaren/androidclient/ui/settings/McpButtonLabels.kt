/*
 * Gathers the translated text lambdas used as content for the MCP settings buttons, covering
 * server saving and deletion, header editing, authorization cancel, permission saving and
 * connect-and-test. Each is a stored value on a singleton object rather than a function, so the
 * same lambda instance goes to a button on every composition.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.tr

/**
 * Button labels of the MCP settings; tr runs again whenever a label composes.
 */
object McpButtonLabels {
    internal val saveServerLabel: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.save_server"))
    }

    internal val cancelAuthorizationLabel: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.cancel_authorization"))
    }

    /**
     * Of the MCP labels, only delete takes the theme's error color.
     */
    internal val deleteServerLabel: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.delete_server"), color = MaterialTheme.colorScheme.error)
    }

    internal val addHeaderLabel: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.add_header"))
    }

    /**
     * McpToolPermissionsContent passes this as the content of its save button.
     */
    internal val savePermissionsLabel: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.save_permissions"))
    }

    internal val removeHeaderLabel: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.remove_header"))
    }

    internal val addServerLabel: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.add_server"))
    }

    /**
     * McpServerStatusContent passes this as the content of its test button.
     */
    internal val connectAndTestLabel: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.connect_and_test"))
    }
}
