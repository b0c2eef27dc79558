/*
 * Renders an editor for a temporary memory record and saves it through an RPC call. Because the
 * class is a composable function over a ColumnScope, the caller owns every field's state, and this
 * code only reads and writes those holders. While rpc.busy is set, each text field here is
 * disabled. Save gathers the current values into one JSON payload and sends it as
 * memory.temporary.upsert, passing back as the call's callback.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the composable function type so an instance can be passed wherever a ColumnScope
 * content block is expected; all edited values live in the caller's state holders.
 */
class TemporaryMemoryForm(
    private val rpc: RpcScreenState,
    private val kinds: List<String>,
    private val title: MutableState<String>,
    private val kind: MutableState<String>,
    private val summary: MutableState<String>,
    private val status: MutableState<String>,
    private val dates: SnapshotStateMap<String, String>,
    private val archived: Boolean,
    private val source: JSONObject,
    private val back: () -> Unit,
    private val location: MutableState<String>,
    private val address: MutableState<String>,
    private val tags: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        RpcStatus(rpc)
        Group {
            TemporaryMemoryEditorFields(rpc, kinds, title, kind, summary, status)
        }
        Group {
            TemporaryMemoryEditorDates(dates, rpc)
        }
        // Location, address and tags are edited inline, and each keystroke writes straight into
        // the caller's state holder.
        Group {
            OutlinedTextField(
                value = location.value,
                onValueChange = { value -> location.value = value },
                modifier = Modifier.fillMaxWidth(),
                enabled = !rpc.busy,
                label = { Text("Location") },
            )
            OutlinedTextField(
                value = address.value,
                onValueChange = { value -> address.value = value },
                modifier = Modifier.fillMaxWidth(),
                enabled = !rpc.busy,
                label = { Text("Address") },
            )
            OutlinedTextField(
                value = tags.value,
                onValueChange = { value -> tags.value = value },
                modifier = Modifier.fillMaxWidth(),
                enabled = !rpc.busy,
                label = { Text("Tags") },
            )
            // Saving requires a non-blank title and summary; kind, status, location, address and
            // tags may all be empty.
            val canSave = !rpc.busy && title.value.isNotBlank() && summary.value.isNotBlank()
            // Tags are split on commas, trimmed, and empty entries dropped, so " a, ,b " is sent
            // as ["a","b"]. An id is added only when the source object holds a non-empty one.
            Button(
                onClick = {
                    val payload = obj(
                        "kind" to kind.value,
                        "title" to title.value,
                        "summary" to summary.value,
                        "location_name" to location.value,
                        "address" to address.value,
                        "tags" to JSONArray(tags.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }),
                        "status" to status.value,
                        "include_archived" to archived,
                    )
                    text(source, "id").takeIf { value -> value.isNotEmpty() }?.let { value -> payload.put("id", value) }
                    dates.forEach { (k, v) ->
                        payload.put("clear_$k", v.isEmpty())
                        // Each date key always sends clear_<key>, and sends the key itself only
                        // when it has a value. For example, an empty "start" sends
                        // clear_start=true and no start, while a filled one sends
                        // clear_start=false plus start.
                        if (v.isNotEmpty()) {
                            payload.put(k, v)
                        }
                    }
                    rpc.call("memory.temporary.upsert", payload) { back() }
                },
                enabled = canSave,
            ) {
                Text("Save")
            }
        }
    }
}
