/*
 * Shows one memory entry's text as Markdown and, for entries that carry both a period_id and a
 * revision, an Edit button that loads the entry into the caller's edit state. The edit target
 * records the entry's revision so the later save can be checked against it; the button is disabled
 * while an RPC is in flight.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ColumnScope.MemoryScreenEntryContent(
    entry: JSONObject,
    rpc: RpcScreenState,
    edit: MutableState<JSONObject?>,
    editText: MutableState<String>,
) {
    MarkdownText(entry.text("text"))
    // Only timeline entries with both keys can be edited, because the edit target needs the period
    // and the revision.
    if (entry.has("period_id") && entry.has("revision")) {
        TextButton(
            onClick =
                remember(entry) {
                    {
                        // The edit target and the editor text are set together, so the editor
                        // opens with the entry's current text.
                        edit.value =
                            obj(
                                "target" to "timeline",
                                "period_id" to entry.text("period_id"),
                                "kind" to entry.text("kind"),
                                "expected_revision" to entry.optLong("revision"),
                            )
                        editText.value = entry.text("text")
                    }
                },
            enabled = !rpc.busy,
        ) { Text(tr("Edit")) }
    }
}
