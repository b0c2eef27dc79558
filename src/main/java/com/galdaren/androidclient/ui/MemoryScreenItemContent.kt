/*
 * Renders one memory document as a character count and then either an editable item list or a
 * single read-only content block. The Edit, Delete and Add buttons only stage an edit object built
 * by memoryItemEdit into the caller's state holders (edit plus editText, or delete); nothing is
 * sent from here, and every button is disabled while an RPC is busy.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import org.json.JSONObject

@Composable
internal fun ColumnScope.MemoryScreenItemContent(
    doc: JSONObject,
    rpc: RpcScreenState,
    edit: MutableState<JSONObject?>,
    editText: MutableState<String>,
    delete: MutableState<JSONObject?>,
) {
    ValueRow(
        tr("Characters"),
        "${doc.optInt("character_count")} / ${doc.text("character_limit")}",
    )

    // Without both keys the document falls through to the plain content view with no buttons.
    if (doc.has("items") && doc.has("edit_version")) {
        // Items are objects; each shows and edits its content.
        val items = doc.objects("items").map { it.text("content") }
        items.forEachIndexed { index, item ->
            MarkdownText(item)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(
                    remember(doc, index, item) {
                        {
                            edit.value = memoryItemEdit(doc, "replace", index, item)
                            editText.value = item
                        }
                    },
                    enabled = !rpc.busy,
                ) { Text(tr("Edit")) }
                TextButton(
                    remember(doc, index) { { delete.value = memoryItemEdit(doc, "delete", index, "") } },
                    enabled = !rpc.busy,
                ) { Text(tr("Delete")) }
            }
            HorizontalDivider()
        }
        TextButton(
            remember(doc) {
                {
                    // A null index marks a new item rather than an existing position.
                    edit.value = memoryItemEdit(doc, "add", null, "")
                    editText.value = ""
                }
            },
            enabled = !rpc.busy,
        ) { Text(tr("Add")) }
        // Returning here keeps the plain content view below from rendering as well.
        return
    }

    val content = doc.text("content")
    MarkdownText(content)
    Text(tr("ui.memory.edit.update_host"))
}
