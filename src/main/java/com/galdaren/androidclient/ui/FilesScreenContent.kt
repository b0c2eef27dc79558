/*
 * Builds the files screen from shared Compose state: the RPC status, a group of column controls,
 * one row per entry in the response's files array, paging buttons, delete buttons and the last
 * deletion report. Every button only writes into the state holders passed in by the caller, either
 * offset or delete. Each button is disabled while rpc.busy is set.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor holds no state of its own; every field is a state holder shared with the caller,
 * so writes here show up wherever those holders are read.
 */
internal class FilesScreenContent(
    private val rpc: RpcScreenState,
    private val context: Context,
    private val category: MutableState<String>,
    private val offset: MutableIntState,
    private val status: MutableState<String>,
    private val sort: MutableState<String>,
    private val descending: MutableState<Boolean>,
    private val selected: SnapshotStateList<String>,
    private val delete: MutableState<JSONObject?>,
    private val deletionReport: MutableState<JSONObject?>
) {
    /**
     * As an operator, an instance is called like a function, for example content(padding), inside
     * a composition.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Form(padding) {
            RpcStatus(rpc)
            // The column controls receive the same category, offset, status, sort and descending
            // holders, and are invoked with this group's scope as receiver.
            Group { FilesScreenColumnContent(rpc, context, category, offset, status, sort, descending)(this) }
            // Every file object gets its own group, and all rows share the selected list, so the
            // delete count below follows it.
            objects(rpc.data, "files").forEach { file -> Group { FileRowContent(file, selected, context)(this) } }
            Group {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Pages move back in steps of 250, never below zero
                    TextButton(
                        onClick = { offset.intValue = (offset.intValue - 250).coerceAtLeast(0) },
                        enabled = offset.intValue > 0 && !rpc.busy
                    ) { Text("Previous") }
                    // Next is enabled only when next_offset is present and not JSON null, so the
                    // optInt default of 0 cannot be written by this button.
                    TextButton(
                        onClick = { offset.intValue = rpc.data.optInt("next_offset") },
                        enabled = rpc.data.has("next_offset") && !rpc.data.isNull("next_offset") && !rpc.busy
                    ) { Text("Next") }
                }
                // The selection is copied into the ids array, so ["a","b"] stages
                // {"ids":["a","b"]} and the label reads "Delete selected (2)".
                TextButton(
                    onClick = { delete.value = obj("ids" to JSONArray(selected.toList())) },
                    enabled = selected.isNotEmpty() && !rpc.busy
                ) { Text("Delete selected (${selected.size})") }
                bulkDeletes()
            }
            reportSummary()
        }
    }

    /**
     * Deletes of the chosen category, the orphaned files and the system's temporary files; like the
     * others, each only stages a request in delete.
     */
    @Composable
    fun ColumnScope.bulkDeletes() {
        // The category button is hidden while no category is chosen, so a category request never
        // carries an empty name.
        if (category.value.isNotEmpty()) {
            TextButton(
                onClick = { delete.value = obj("action" to "category", "category" to category.value) },
                enabled = !rpc.busy
            ) { Text("Delete category") }
        }
        TextButton(
            onClick = { delete.value = obj("action" to "orphaned") },
            enabled = !rpc.busy
        ) { Text("Delete orphaned") }
        TextButton(
            onClick = { delete.value = obj("action" to "system_temporary") },
            enabled = !rpc.busy
        ) { Text("Delete system temporary") }
    }

    /** The last deletion report's summary and errors. */
    @Composable
    fun ColumnScope.reportSummary() {
        // Nothing is drawn until a report has been stored.
        deletionReport.value?.let { report ->
            Group {
                // The summary text is used only when display_summary is empty.
                Text(report.text("display_summary").ifEmpty { report.text("summary") })
                report.strings("errors").forEach { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
