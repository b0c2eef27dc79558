/*
 * Draws the read's text field in monospace across the full width. horizontalScroll gives the text
 * unbounded width, so long lines stay unwrapped and scroll sideways, and rememberScrollState keeps
 * the position across recompositions.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import org.json.JSONObject

/** Terminal text that remains scrollable for long unwrapped lines. */
@Composable
internal fun TerminalOutputText(read: JSONObject) {
    Text(
        text(read, "text"),
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        fontFamily = FontFamily.Monospace,
    )
}
