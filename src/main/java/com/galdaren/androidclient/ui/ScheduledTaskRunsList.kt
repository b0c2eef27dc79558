/*
 * Takes the objects under the runs key of the RPC data and renders them as run rows, without task
 * titles.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ScheduledTaskRunsList(rpc: RpcScreenState) {
    val rows = objects(rpc.data, "runs")
    RunRows(rows)
}
