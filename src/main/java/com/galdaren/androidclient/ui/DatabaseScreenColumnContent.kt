package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp
import org.json.JSONObject

// Database form body: a table picker until a table is open, then the table controls and its rows.
@Suppress("UNCHECKED_CAST")
internal class DatabaseScreenColumnContent(
    private val rpc: RpcScreenState,
    private val tableState: MutableState<JSONObject?>,
    private val searchState: MutableState<String>,
    private val sortState: MutableState<String>,
    private val offsetState: MutableIntState,
    private val directionState: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C29@1537L14:StorageScreens.kt#72d29a")
        // When the caller reports no changed inputs and the composer can skip, the previous output
        // is kept and nothing below runs.
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(1078467343, changed, -1, "com.galdaren.androidclient.ui.DatabaseScreen.<anonymous>.<anonymous> (StorageScreens.kt:29)")
        }
        RpcStatus(rpc, composer, 0)
        // Only tableState decides the layout: null shows the table picker, any table object shows
        // the controls and rows.
        if (tableState.value == null) {
            // Each branch has its own group key, so switching between picker and table drops the
            // other branch's remembered state.
            composer.startReplaceGroup(-2029661271)
            sourceInformation(composer, "31@1599L396,31@1593L402")
            Group(
                null,
                Dp(0.0f),
                rememberComposableLambda(1725645676, true, DatabaseTablePickerContent(rpc, searchState, sortState, offsetState, tableState), composer, 54),
                composer, 384, 3)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-2029187529)
            sourceInformation(composer, "39@2031L646,39@2025L652,49@2869L1016,49@2863L1022")
            Group(
                null,
                Dp(0.0f),
                rememberComposableLambda(-1651658571, true, DatabaseTableFilterContent(rpc, tableState, searchState, offsetState, sortState, directionState), composer, 54),
                composer, 384, 3)
            // Row data comes from the last RPC response, while column names come from the open
            // table object.
            val result = child(rpc.data, "result")
            // The non-null read relies on the null check above that chose this branch.
            val columns = objects(tableState.value!!, "columns").map { column ->
                text(column, "name")
            }
            val rows = objects(result, "rows")
            Group(
                null,
                Dp(0.0f),
                rememberComposableLambda(2138314988, true, DatabaseRowsContent(result, columns, rows, rpc, offsetState), composer, 54),
                composer, 384, 3)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
