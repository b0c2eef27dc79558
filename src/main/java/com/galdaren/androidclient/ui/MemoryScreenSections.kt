/*
 * Places the memory screen content in a Form with the given padding. It forwards every argument
 * unchanged and in the same order to MemoryScreenContent, and it keeps no state of its own.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun MemoryScreenSections(
    padding: PaddingValues,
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
    Form(padding) {
        // MemoryScreenContent is an extension on ColumnScope, so this call compiles only because
        // the content lambda of Form supplies a ColumnScope receiver.
        MemoryScreenContent(
            rpc,
            document,
            rebuild,
            timeline,
            pane,
            edit,
            editText,
            delete,
            summary,
            summarySource,
            archived,
            temporary,
            progress,
            days,
            preview,
        )
    }
}
