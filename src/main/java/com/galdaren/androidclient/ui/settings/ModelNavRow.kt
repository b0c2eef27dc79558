/*
 * Shows a row with the translated label "Text" that opens the "model" route through navigate.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.NavRow
import com.galdaren.androidclient.ui.tr

@Composable internal fun ColumnScope.ModelNavRow(onNavigate: (String) -> Unit) = NavRow(tr("Text")) { navigate(onNavigate, "model") }
