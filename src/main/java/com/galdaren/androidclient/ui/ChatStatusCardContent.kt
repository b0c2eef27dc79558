/*
 * Renders a chat status as a small text column, either as one dimmed block or as a bold headline
 * with detail text below it.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatStatusText(
    quiet: Boolean,
    notice: Boolean,
    text: String,
    compression: CompressionPresentation?
) {
    // Quiet and notice statuses show the whole text dimmed; others show a bold
    // first line with the remaining text below it.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        if (quiet || notice) Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        else {
            Text(text.substringBefore('\n'), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            // With no newline the empty default makes detail "", so only the headline shows;
            // "Sending\nretry 2" gives headline "Sending" and detail "retry 2".
            val detail = text.substringAfter('\n', "")
            // Only whether compression is null matters here: when present, the detail uses the
            // full-contrast onSurface colour.
            if (detail.isNotEmpty()) Text(
                text = detail,
                style = MaterialTheme.typography.bodySmall,
                color = if (compression != null) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
