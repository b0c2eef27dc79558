package com.galdaren.androidclient.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun MemoryScreenSaveAction(
    rpc: RpcScreenState,
    request: JSONObject,
    editText: MutableState<String>,
    archived: MutableState<Boolean>,
    edit: MutableState<JSONObject?>,
) {
    // A busy call or blank text disables saving.
    val enabled = !rpc.busy && editText.value.isNotBlank()
    // Keyed only on rpc and request. The states are read at click time, so the latest text and
    // archived flag are sent without rebuilding the lambda.
    val onSave: () -> Unit = remember(rpc, request) {
        {
            // Send a copy of the loaded document with the edited text.
            val payload = JSONObject(request.toString())
                .put("text", editText.value)
                .put("include_archived", archived.value)
            rpc.call("memory.document.update", payload) { edit.value = null }
        }
    }
    TextButton(
        onSave,
        enabled = enabled,
    ) { Text(tr("common.save")) }
}
