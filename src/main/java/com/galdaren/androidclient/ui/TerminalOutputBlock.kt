/*
 * Shows one terminal read result: a muted notice first when its truncated_before_offset flag is
 * true, then the output text inside a SelectionContainer so the user can select and copy it.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Selectable terminal output, with a marker when earlier output was truncated. */
@Composable
internal fun ColumnScope.TerminalOutputBlock(read: JSONObject) {
    if (read.optBoolean("truncated_before_offset")) {
        Text(tr("Earlier output is no longer available"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    SelectionContainer { TerminalOutputText(read) }
}
