/*
 * Renders three views of the database screen from state owned by the caller: the table list, the
 * filters of an open table, and a page of its rows. Every control writes straight into the
 * MutableState values it is passed. The table state holds the chosen table's JSON object, and null
 * means the list is shown. Any change to the table, search, sort or direction resets offset to 0,
 * and most controls are disabled while rpc is busy.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/** The tables of the last reply; opening one starts it unfiltered and unsorted at its first page. */
@Composable
internal fun ColumnScope.DatabaseTablePickerContent(rpc: RpcScreenState, search: MutableState<String>, sort: MutableState<String>, offset: MutableIntState, table: MutableState<JSONObject?>) {
    // Reads the tables from the reply's result object; a missing result or array lists nothing.
    objects(child(rpc.data, "result"), "tables").forEach { row ->
        NavRow(text(row, "name"), subtitle = text(row, "description"), value = text(row, "row_count"), enabled = !rpc.busy) {
            // Clears the previous table's search, sort and page before opening, so each table
            // starts fresh; the direction is kept.
            search.value = ""; sort.value = ""; offset.intValue = 0; table.value = row
        }
    }
}

/** Back to the tables, the row search, and sorting by one of the open table's columns; each change goes back to the first page. */
@Composable
internal fun ColumnScope.DatabaseTableFilterContent(rpc: RpcScreenState, table: MutableState<JSONObject?>, search: MutableState<String>, offset: MutableIntState, sort: MutableState<String>, direction: MutableState<String>) {
    // Back clears the table and the page but leaves the search and sort, which opening a table
    // from the list resets.
    TextButton({ table.value = null; offset.intValue = 0 }, content = backToTablesLabel)
    OutlinedTextField(search.value, { search.value = it; offset.intValue = 0 }, Modifier.fillMaxWidth(), enabled = !rpc.busy, label = searchRowsLabel, singleLine = true)
    if (search.value.isNotEmpty()) TextButton({ search.value = ""; offset.intValue = 0 }, enabled = !rpc.busy, content = clearLabel)
    // Maps each column name to itself, so the chosen name is what gets stored in sort.
    ChoiceRow(tr("Sort by"), sort.value, objects(table.value, "columns").associate { text(it, "name") to text(it, "name") }) { sort.value = it; offset.intValue = 0 }
    Row {
        // Each direction button is disabled while its direction is already selected.
        TextButton({ direction.value = "asc"; offset.intValue = 0 }, enabled = !rpc.busy && direction.value != "asc", content = ascendingLabel)
        TextButton({ direction.value = "desc"; offset.intValue = 0 }, enabled = !rpc.busy && direction.value != "desc", content = descendingLabel)
    }
}

/** Each row as the open table's columns in order; pages of 100, Next only after a full page. */
@Composable
internal fun ColumnScope.DatabaseRowsContent(result: JSONObject, columns: List<String>, rows: List<JSONObject>, rpc: RpcScreenState, offset: MutableIntState) {
    // An empty page still shows the paging row below, so a page past the end can step back.
    if (rows.isEmpty()) Text(tr("This table has no rows."))
    rows.forEach { row ->
        Text(columns.joinToString("\n") { "$it: ${text(row, it)}" })
        HorizontalDivider()
    }
    Row {
        // Steps back 100 rows without going below 0. For example, offset 50 returns to 0.
        TextButton({ offset.intValue = (offset.intValue - 100).coerceAtLeast(0) }, enabled = !rpc.busy && offset.intValue > 0, content = previousLabel)
        // Enabled only after a full page of 100 rows; a shorter page is taken as the last.
        TextButton({ offset.intValue += 100 }, enabled = !rpc.busy && rows.size == 100, content = nextLabel)
    }
}
