/*
 * Provides translated content lambdas for the general settings Save and Reset default buttons,
 * resolved through tr each time they compose.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.tr

/**
 * These keys are plain English text rather than dotted keys like the other screens use.
 */
object SettingsButtonLabels {
    internal val resetDefaultLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Reset default"))
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Save"))
    }
}
