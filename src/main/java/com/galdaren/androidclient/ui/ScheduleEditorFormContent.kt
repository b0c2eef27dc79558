/*
 * Lays out the schedule editor body: the RPC status, then a task details group that works on the
 * shared draft state and can call back.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale

@Composable
internal fun ColumnScope.ScheduleEditorFormContent(
    rpc: RpcScreenState,
    initial: ScheduleDraft,
    context: Context,
    back: () -> Unit,
    draft: MutableState<ScheduleDraft>,
    locale: Locale,
    runs: MutableState<Boolean>,
) {
    RpcStatus(rpc)
    Group(tr("Task details")) {
        ScheduleEditorTaskDetails(rpc, context, back, draft, locale)
    }
    // This check reads initial rather than draft, so editing the draft never adds or removes the
    // runs row.
    if (initial.id != null) Group { ScheduleEditorRunsRow(rpc, runs) }
}
