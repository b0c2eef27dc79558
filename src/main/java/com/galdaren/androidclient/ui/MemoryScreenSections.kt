package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Hands every argument unchanged to MemoryScreenContent inside Form(padding). The arguments are
 * positional, and several share the same MutableState type, so reordering either parameter list
 * can still compile while wiring the wrong state.
 */
@Composable
internal fun MemoryScreenSections(
    padding: PaddingValues,
    rpc: RpcScreenState,
    document: JSONObject?,
    rebuild: JSONObject,
    timeline: JSONObject,
    paneDelegate: androidx.compose.runtime.MutableState<String>,
    editDelegate: androidx.compose.runtime.MutableState<JSONObject?>,
    editTextDelegate: androidx.compose.runtime.MutableState<String>,
    deleteDelegate: androidx.compose.runtime.MutableState<JSONObject?>,
    summaryDelegate: androidx.compose.runtime.MutableState<String>,
    summarySourceDelegate: androidx.compose.runtime.MutableState<String>,
    archivedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    temporaryDelegate: androidx.compose.runtime.MutableState<JSONObject?>,
    progress: JSONObject,
    daysDelegate: androidx.compose.runtime.MutableState<String>,
    previewDelegate: androidx.compose.runtime.MutableState<JSONObject?>,
) {
    Form(padding) {
        MemoryScreenContent(
            rpc,
            document,
            rebuild,
            timeline,
            paneDelegate,
            editDelegate,
            editTextDelegate,
            deleteDelegate,
            summaryDelegate,
            summarySourceDelegate,
            archivedDelegate,
            temporaryDelegate,
            progress,
            daysDelegate,
            previewDelegate,
        )
    }
}
