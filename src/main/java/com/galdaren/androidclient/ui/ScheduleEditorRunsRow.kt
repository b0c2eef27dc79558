/*
 * Offers a recent-runs navigation row that sets the shared runs flag to true and is disabled while
 * the RPC is busy.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ScheduleEditorRunsRow(rpc: RpcScreenState, runs: MutableState<Boolean>) {
    NavRow(tr("Recent runs"), enabled = !rpc.busy) { runs.value = true }
}
