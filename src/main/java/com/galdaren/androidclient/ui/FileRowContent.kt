/*
 * Draws one file entry from a JSON object in the caller's column: a row with an optional checkbox
 * beside the name, path and size/status text, then an optional note. Checking or unchecking the
 * box adds or removes the file's id in the caller-supplied SnapshotStateList, so the selection
 * outlives the row.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

internal class FileRowContent(
    private val file: JSONObject,
    private val selected: SnapshotStateList<String>,
    private val context: Context,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row {
            // optBoolean returns false when can_delete is absent, so such rows get no checkbox.
            if (file.optBoolean("can_delete")) {
                Checkbox(
                    selected.contains(file.text("id")),
                    remember(file) {
                        { checked: Boolean ->
                            val fileId = file.text("id")
                            if (checked) selected.add(fileId) else selected.remove(fileId)
                        }
                    },
                )
            }
            // weight(1f) gives the text column all the width the checkbox leaves.
            Column(Modifier.weight(1f)) {
                Text(file.text("name"), fontWeight = FontWeight.Medium)
                Text(
                    file.text("relative_path"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A missing size_bytes reads as 0; a status of "pending" becomes "Pending" before
                // it is passed to tr.
                Text(
                    fileSize(context, file.optLong("size_bytes")) +
                        " · " + tr(file.text("status").replaceFirstChar { it.uppercase() }),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Shown below the row rather than beside the checkbox.
        if (file.text("note").isNotEmpty()) {
            Text(file.text("note"), style = MaterialTheme.typography.bodySmall)
        }
    }
}
