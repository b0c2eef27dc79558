package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.tr

/**
 * Each lambda captures nothing, so one shared instance serves every composition. The RowScope
 * receiver matches a material3 button's content slot.
 */
object ComposableSingletonsIntegrationSettingsKt {
    /**
     * Only the clear label uses the theme's error color; retry keeps the default.
     */
    internal val `lambda$-1719164590`: @Composable RowScope.() -> Unit = {
        Text(tr("shared.diagnostics.clear"), color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-475347895`: @Composable RowScope.() -> Unit = {
        Text(tr("shared.diagnostics.retry"))
    }
}
