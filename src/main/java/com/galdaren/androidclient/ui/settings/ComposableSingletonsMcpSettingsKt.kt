package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.tr

/**
 * None of these lambdas captures state, so each is a single object reused across recompositions.
 * tr runs again whenever a label composes.
 */
object ComposableSingletonsMcpSettingsKt {
    internal val `lambda$1046153947`: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.save_server"))
    }

    internal val `lambda$1224440767`: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.cancel_authorization"))
    }

    /**
     * Of the MCP labels, only delete takes the theme's error color.
     */
    internal val `lambda$1417520213`: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.delete_server"), color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1886353475`: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.add_header"))
    }

    internal val `lambda$621371465`: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.save_permissions"))
    }

    internal val `lambda$66371392`: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.remove_header"))
    }

    internal val `lambda$993015366`: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.add_server"))
    }

    internal val `lambda$-1758116768`: @Composable RowScope.() -> Unit = {
        Text(tr("ios.mcp.connect_and_test"))
    }
}
