/*
 * Shows the RPC status above a single group that holds the runs list drawn from the same RPC
 * state.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ScheduledTaskRunsForm(rpc: RpcScreenState) {
    RpcStatus(rpc)
    Group { ScheduledTaskRunsList(rpc) }
}
