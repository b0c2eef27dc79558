/*
 * Shows the memory section selector: a read-only label while an RPC is busy, otherwise a choice
 * row whose pick is written back into the shared pane state.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.MemoryScreenChoiceContent(
    rpc: RpcScreenState,
    pane: MutableState<String>,
) {
    val labels = mapOf(
        "user_memory" to tr("ios.about_the_user.6bc773f246"),
        "long_term_memory" to tr("ios.long_term_notes.52f12980b5"),
        "short_summary" to tr("ios.recent_chat_notes.1b56a20bb0"),
        "timeline" to tr("ui.ui.memory_view.timeline_title"),
        "temporary" to tr("ios.temporary_information.7648c4e9ab"),
        "doctor" to tr("ios.memory_overview.c9a5b99656"),
    )
    // getValue throws if pane.value is not one of the six keys above, so the pane must always hold
    // one of them.
    if (rpc.busy) ValueRow(tr("Section"), labels.getValue(pane.value))
    else ChoiceRow(tr("Section"), pane.value, labels, remember { { value: String -> pane.value = value } })
}
