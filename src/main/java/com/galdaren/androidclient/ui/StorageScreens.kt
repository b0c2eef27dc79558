/*
 * Two Compose screens that browse server data through the same RPC helper: one lists assistant
 * database tables and pages through a chosen table's rows, the other lists managed files with
 * filters and deletes them. Each screen keeps its filters, sort order and offset in remembered
 * state. A LaunchedEffect keyed on most of those values sends the RPC again when they change, so
 * setters mostly just reset offset to 0 and leave the fetch to the effect. Results are read from
 * rpc.result and drawn with shared list, pagination and empty-state helpers. A file delete is
 * first stored in pendingDelete, then sent with confirmed set to true once the dialog is accepted,
 * and the returned report is shown in a card.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.galdaren.androidclient.repository.ClientController
import org.json.JSONArray
import org.json.JSONObject

/**
 * These are the values sent as the files.list category filter, in option order. FilesScreen builds
 * the labels by upper-casing only the first character, so "chat_attachments" is shown as
 * "Chat_attachments".
 */
val fileCategories = listOf(
    "chat_attachments",
    "ios_attachments",
    "email_attachments",
    "browser_downloads",
    "generated_documents",
    "generated_images",
    "generated_music",
    "screenshots",
    "diagnostics",
    "backups",
    "runtime_temporary",
    "browser_profile",
    "other_app_files",
    "orphaned_files",
)

@Composable
fun DatabaseScreen(controller: ClientController, back: () -> Unit) {
    // One result slot serves both the table list and the row pages, so what rpc.result holds
    // depends on whether table is set.
    val rpc = rememberRpc(controller)
    // Null means table-list mode. Otherwise it is the row picked from assistant_database.list, and
    // its "name" picks the table to read.
    var table by remember { mutableStateOf<JSONObject?>(null) }
    var search by remember { mutableStateOf("") }
    var sortBy by remember { mutableStateOf("") }
    var sortDirection by remember { mutableStateOf("asc") }
    // Counted in rows and moved in steps of 100, which matches the limit sent.
    var offset by remember { mutableIntStateOf(0) }
    // Lists the tables until one is opened, then pages through that table's rows.
    fun refresh() {
        val selected = table
        if (selected == null) rpc.call("assistant_database.list") else rpc.call(
            "assistant_database.rows",
            obj("table_name" to text(selected, "name"), "search" to search, "sort_by" to sortBy, "sort_direction" to sortDirection, "limit" to 100, "offset" to offset),
            true,
        )
    }
    // The keys are the table name, offset and sort, not search, so typing alone never fetches.
    // Search is applied only through the field's refresh or the page refresh. Setting offset to 0
    // when it is already 0 does not rerun the effect.
    LaunchedEffect(table?.let { text(it, "name") }, offset, sortBy, sortDirection) { refresh() }
    // Back first returns from the rows to the table list, and leaves the screen only from the
    // table list.
    Page(title = table?.let { text(it, "name") } ?: tr("ios.assistant_database.17fa519918"), back = { if (table == null) back() else { table = null; offset = 0 } }, refresh = ::refresh) { padding ->
        Form(padding) {
            if (table == null) {
                val result = rpc.result
                // The empty state shows when there is no result yet, or an empty one once loading
                // has ended. The first-run message appears only when the search is blank and
                // nothing came back.
                RpcStateBlock(rpc, result == null || (result.length() == 0 && !rpc.loading), { if (search.isEmpty() && (result == null || result.length() == 0)) emptyMessage(tr("No assistant database tables are available yet. The database will appear here after application data is initialized.")) else emptyMessage(tr("No tables match your filter.")) }, refresh = ::refresh)
                // The subtitle shows the description, or counts while search text exists, e.g.
                // row_count 12 and column_count 3 give "12 rows • 3 columns". Tapping a row opens
                // that table from offset 0.
                result?.let { JsonList(it, { row -> if (search.isEmpty()) text(row, "description") else "${int(row, "row_count")} rows • ${int(row, "column_count")} columns" }, { row -> text(row, "name") }) { row -> table = row; offset = 0 } }
                return@Form
            }
            Button({ table = null; offset = 0 }) { Text(tr("Back to Tables")) }
            SearchField(search, { search = it; offset = 0 }, tr("Search rows"), refresh = ::refresh, clear = { search = ""; offset = 0 }, modifier = Modifier.fillMaxWidth())
            SortControls(sortBy, sortDirection, listOf("id" to "ID", "name" to "Name", "title" to "Title", "status" to "Status", "updated_at" to "Updated Time", "created_at" to "Created Time"), { sortBy = it; offset = 0 }, { sortDirection = it; offset = 0 })
            val result = rpc.result
            // Previous is clamped at zero, so offset 50 goes to 0, not to -50. Next always adds
            // 100.
            Pagination(result, { offset = (offset - 100).coerceAtLeast(0) }, { offset += 100 })
            RpcStateBlock(rpc, result == null || (result.length() == 0 && !rpc.loading), { emptyMessage(tr("This table has no rows.")) }) {
                // Each row is summarized by its first five keys in the JSONObject's iteration
                // order and titled by row_number.
                result?.let { JsonList(it, { row -> row.keys().asSequence().take(5).joinToString { key -> "$key: ${row.opt(key)}" } }, { row -> int(row, "row_number").toString() }) }
            }
        }
    }
}

@Composable
fun FilesScreen(controller: ClientController, back: () -> Unit) {
    val rpc = rememberRpc(controller)
    val context = LocalContext.current
    // The state holders are kept as well as the delegates so that FilesScreenContent can read and
    // write the same state.
    val categoryState = remember { mutableStateOf("") }; var category by categoryState
    val statusState = remember { mutableStateOf("") }; var status by statusState
    val sortState = remember { mutableStateOf("modified_at") }; var sortBy by sortState
    val descendingState = remember { mutableStateOf(true) }; var descending by descendingState
    val offsetState = remember { mutableIntStateOf(0) }; var offset by offsetState
    val pendingDeleteState = remember { mutableStateOf<JSONObject?>(null) }; var pendingDelete by pendingDeleteState
    val reportState = remember { mutableStateOf<JSONObject?>(null) }; var report by reportState
    // Ids of the checked files. The list is emptied on every reload, so a selection only covers
    // the listing that was shown when it was made.
    val selected = remember { mutableStateListOf<String>() }
    fun refresh() {
        // Sort, limit and offset are always sent. Category and status are added only when
        // non-empty, so an empty string means no filter.
        val body = obj("sort_by" to sortBy, "sort_direction" to if (descending) "desc" else "asc", "limit" to 250, "offset" to offset).apply {
            if (category.isNotEmpty()) put("category", category)
            if (status.isNotEmpty()) put("status", status)
        }
        rpc.call("files.list", body)
    }
    LaunchedEffect(category, status, sortBy, descending, offset) { selected.clear(); refresh() }
    Page(tr("ios.files.6ce6c512ea"), back, ::refresh) { padding ->
        Form(padding) {
            Field(category, { category = it; offset = 0 }, tr("Category"), options = fileCategories.map { it.replaceFirstChar { c -> c.uppercase() } }, optionValues = fileCategories)
            Field(status, { status = it; offset = 0 }, tr("Status"), options = listOf("Available", "Missing", "Duplicate", "Too Large", "Processing Error"), optionValues = listOf("available", "missing", "duplicate", "too_large", "processing_error"))
            SortControls(sortBy, if (descending) "desc" else "asc", listOf("file_name" to "Name", "content_type" to "Type", "size_bytes" to "Size", "modified_at" to "Date Modified"), { sortBy = it; offset = 0 }, { descending = it == "desc"; offset = 0 })
            val result = rpc.result
            if (result != null) {
                // Paging uses steps of 250 to match the limit, and previous is clamped at 0.
                Pagination(result, { offset = (offset - 250).coerceAtLeast(0) }, { offset += 250 })
                result.optJSONObject("primary_output_directory")?.let { folder ->
                    val stats = folder.optJSONObject("stats")
                    // A missing stats object shows every figure as 0.
                    Paragraph("Primary output ${folder.optString("directory")}\nFiles ${stats?.optInt("file_count") ?: 0} • Total Size ${fileSize(context, stats?.optLong("total_size_bytes") ?: 0)} • Opened Files ${stats?.optInt("opened_count") ?: 0} • Average Size ${fileSize(context, stats?.optLong("average_size_bytes") ?: 0)}")
                    LabeledText("Largest File", stats?.optJSONObject("largest_file")?.let { "${text(it, "file_name")} (${fileSize(context, it.optLong("size_bytes"))})" } ?: tr("None"))
                }
            }
            // The click copies the current ids into a new JSONArray, so later changes to the
            // selection do not change the staged request.
            DestructiveButton(tr("Delete Selected"), { pendingDelete = selected.let { ids -> obj("mode" to "selected", "file_ids" to JSONArray().apply { ids.forEach(::put) }) } }, selected.isEmpty())
            // Deletes of a whole category, of orphaned and of system temporary files (staged in
            // pendingDelete like the others), and the report's summary and errors.
            val bulk = FilesScreenContent(rpc, context, categoryState, offsetState, statusState, sortState, descendingState, selected, pendingDeleteState, reportState)
            bulk.run { bulkDeletes() }
            RpcStateBlock(rpc, result == null || (result.length() == 0 && !rpc.loading), { emptyMessage(tr("No managed files match the selected filters.")) }) {
                // Tapping a row adds or removes its id. The checkbox has no handler of its own and
                // only shows whether the id is in the selection.
                result?.optJSONArray("files")?.let { files -> JsonList(files, { row -> "${fileSize(context, row.optLong("size_bytes"))} • ${text(row, "status" )}\n${text(row, "location")}" }, { row -> text(row, "file_name") }, actions = { row ->
                    Checkbox(row.optString("id") in selected, null)
                    IconButtonText(tr("Delete")) { pendingDelete = obj("mode" to "selected", "file_ids" to JSONArray().put(row.optString("id"))) }
                }) { row -> val id = row.optString("id"); if (id in selected) selected.remove(id) else selected += id } }
            }
            val current = report
            if (current != null) Card {
                LabeledText(tr("Deleted"), current.optString("deleted"))
                LabeledText(tr("Missing"), current.optString("already_missing_message"))
                LabeledText(tr("Freestore Records"), current.optString("affected_freestore_records"))
                LabeledText(tr("Bytes Removed Per File Metadata"), fileSize(context, current.optLong("deleted_bytes_from_file_metadata")))
            }
            bulk.run { reportSummary() }
        }
    }
    // The dialog stays up while a request is staged, and dismissing it drops the request.
    pendingDelete?.let { request ->
        Confirm(tr("Delete files?"), tr("This cannot be undone."), { pendingDelete = null }, {
            // put changes the staged object itself and returns it, so the confirmed flag is added
            // only after the user accepts.
            val confirmed = request.put("confirmed", true)
            // On success the report is stored and the selection cleared. When offset is already 0
            // the effect keys do not change, so refresh is called directly; otherwise setting
            // offset to 0 lets the effect reload.
            rpc.call("files.delete", confirmed, true) { report = it.optJSONObject("report"); selected.clear(); if (offset == 0) refresh() else offset = 0 }
        })
    }
}

/**
 * Formats a byte count with Android's Formatter, using the given context to choose the units text.
 */
internal fun fileSize(context: Context, size: Long): String = Formatter.formatFileSize(context, size)
