package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Database form body: a table picker until a table is open, then the table controls and its rows.
internal class DatabaseScreenColumnContent(
    private val rpc: RpcScreenState,
    private val tableState: MutableState<JSONObject?>,
    private val searchState: MutableState<String>,
    private val sortState: MutableState<String>,
    private val offsetState: MutableIntState,
    private val directionState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        RpcStatus(rpc)
        // Only tableState decides the layout: null shows the table picker, any table object shows
        // the controls and rows.
        if (tableState.value == null) {
            // Each branch is its own group, so switching between picker and table drops the other
            // branch's remembered state.
            Group { DatabaseTablePickerContent(rpc, searchState, sortState, offsetState, tableState) }
        } else {
            Group { DatabaseTableFilterContent(rpc, tableState, searchState, offsetState, sortState, directionState) }
            // Row data comes from the last RPC response, while column names come from the open
            // table object.
            val result = child(rpc.data, "result")
            // The non-null read relies on the null check above that chose this branch.
            val columns = objects(tableState.value!!, "columns").map { column ->
                text(column, "name")
            }
            val rows = objects(result, "rows")
            Group { DatabaseRowsContent(result, columns, rows, rpc, offsetState) }
        }
    }
}
