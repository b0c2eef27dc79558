/*
 * Renders the body of the memory screen inside a column. A choice group and the RPC status always
 * come first. After that, pane.value picks which section follows. The JSONObject arguments are
 * only read here. The MutableState holders pass down to child composables that share them. For
 * example, edit and editText reach both the memory item editor and the timeline entry editor, and
 * archived reaches four different children. A pane value that matches no branch shows only the
 * choice and the status.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.MemoryScreenContent(
    rpc: RpcScreenState,
    document: JSONObject?,
    rebuild: JSONObject,
    timeline: JSONObject,
    pane: MutableState<String>,
    edit: MutableState<JSONObject?>,
    editText: MutableState<String>,
    delete: MutableState<JSONObject?>,
    summary: MutableState<String>,
    summarySource: MutableState<String>,
    archived: MutableState<Boolean>,
    temporary: MutableState<JSONObject?>,
    progress: JSONObject,
    days: MutableState<String>,
    preview: MutableState<JSONObject?>,
) {
    Group { MemoryScreenChoiceContent(rpc, pane) }
    RpcStatus(rpc)
    when (pane.value) {
        "user_memory", "long_term_memory" -> {
            // When no document is selected, the memory panes show nothing below the status.
            document?.let { selected ->
                Group(text(selected, "title")) {
                    MemoryScreenItemContent(selected, rpc, edit, editText, delete)
                }
            }
        }
        "short_summary" -> {
            // Without a document, the title falls back to a fixed translated label.
            Group(document?.let { text(it, "title") } ?: tr("ios.recent_chat_notes.1b56a20bb0")) {
                MemoryScreenActions(rpc, summary, summarySource, archived)
            }
        }
        "temporary" -> {
            Group { MemoryScreenArchivedSwitch(archived, temporary) }
            objects(rpc.data, "temporary_items").forEach { item ->
                Group(text(item, "title")) {
                    TemporaryItemActions(item, rpc, temporary, archived, delete)
                }
            }
        }
        "timeline" -> {
            // The status and preview group appears only when rebuild has at least one key.
            if (rebuild.length() > 0) {
                Group(tr("ui.ui.memory_view.timeline_title")) {
                    MemoryScreenStatusContent(rpc, progress, days, archived, preview)
                }
            }
            val presentation = child(timeline, "presentation")
            val entries = objects(presentation, "entries")
            // Placeholder while the loaded entries don't match the reported period count.
            if (timeline.optInt("period_count") != entries.size) {
                // optInt gives 0 when period_count is missing, so any non-empty entry list then
                // stays on the loading body. When both are zero, the loading body is skipped and
                // nothing is listed.
                Group { LoadingBody() }
            } else {
                entries.forEach { entry ->
                    val kind = text(entry, "kind").replaceFirstChar { it.uppercase() }
                    Group("${tr(kind)} · ${text(entry, "start")}") {
                        MemoryScreenEntryContent(entry, rpc, edit, editText)
                    }
                }
            }
        }
        "doctor" -> {
            val doctor = child(rpc.data, "doctor")
            Group(tr("ios.memory_overview.c9a5b99656")) {
                DoctorSummary(doctor)
            }
            objects(doctor, "documents").forEach { item ->
                Group(text(item, "title")) {
                    DoctorDocument(item)
                }
            }
        }
    }
}
