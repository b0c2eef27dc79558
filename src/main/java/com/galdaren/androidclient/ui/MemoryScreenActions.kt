/*
 * Renders the memory summary editor and its Compact and Save buttons, all disabled whenever
 * rpc.busy is set. summary holds the edited text and summarySource the last saved text, and
 * comparing the two decides which button is enabled. archived is passed through to both calls so
 * they follow the same include-archived choice.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.MemoryScreenActions(
    rpc: RpcScreenState,
    summary: MutableState<String>,
    summarySource: MutableState<String>,
    archived: MutableState<Boolean>,
) {
  OutlinedTextField(
    value = summary.value,
    onValueChange = { summary.value = it },
    modifier = Modifier.fillMaxWidth(),
    enabled = !rpc.busy,
    minLines = 12,
  )
  Row {
    TextButton(
      onClick = { rpc.sendUpdate(archived, "memory.document.compact", obj("target" to "short_summary")) },
      enabled = !rpc.busy && summary.value == summarySource.value,
      content = { Text(text = tr("Compact"), color = MaterialTheme.colorScheme.onSurface) },
    )
    TextButton(
      onClick = {
        // The text sent is the one marked as saved once the call succeeds.
        val content = summary.value
        rpc.call("memory.document.update", obj("target" to "short_summary", "content" to content, "include_archived" to archived.value)) {
          // Once this runs, summary equals summarySource, which disables Save and re-enables
          // Compact.
          summarySource.value = content
        }
      },
      enabled = !rpc.busy && summary.value != summarySource.value,
      content = { Text(text = tr("Save"), color = MaterialTheme.colorScheme.onSurface) },
    )
  }
}
