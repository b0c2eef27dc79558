/*
 * Renders every run from the RPC data, labelled through a task id to title map.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.SchedulerScreenRunsList(rpc: RpcScreenState) {
    val rows = objects(rpc.data, "runs")
    // If two tasks share an id, the later title wins, because associate overwrites earlier
    // entries.
    val titles = objects(rpc.data, "tasks").associate { text(it, "id") to text(it, "title") }
    RunRows(rows, titles, true)
}
