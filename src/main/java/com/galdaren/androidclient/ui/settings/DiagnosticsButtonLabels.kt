/*
 * Supplies ready-made content lambdas for the diagnostics clear and retry buttons. Each resolves
 * its text through tr when it composes, so a button can take it directly as its content argument.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.tr

/**
 * Button labels of the diagnostics settings. The RowScope receiver matches a material3 button's
 * content slot.
 */
object DiagnosticsButtonLabels {
    /**
     * Only the clear label uses the theme's error color; retry keeps the default.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text(tr("shared.diagnostics.clear"), color = MaterialTheme.colorScheme.error)
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(tr("shared.diagnostics.retry"))
    }
}
