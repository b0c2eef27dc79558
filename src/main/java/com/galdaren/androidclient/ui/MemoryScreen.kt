/*
 * Shows the memory documents from memory.list and lets the user pick one by typing its target. The
 * user can then edit, delete, restore, forget or add blank entries to its items through memory.*
 * calls on one shared rpc. Every change goes through mutate, which adds the current archived flag.
 * Dialog state lives in MemoryScreen and is passed as MutableState objects to the section view,
 * which writes the same edit, delete, preview and temporary slots that the dialogs at the end
 * read. A timeline backfill runs as a preview, a first confirmation, a second confirmation, and
 * then a confirm request carrying the preview id.
 */
package com.galdaren.androidclient.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.repository.ClientController
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun MemoryScreen(controller: ClientController, back: () -> Unit) {
    // One rpc serves loading, every mutation and the dialogs. Its busy flag gates each control and
    // callback below, and its data is where doc, timeline and the rebuild state are read from.
    val rpc = rememberRpc(controller)
    // Several states are kept both as State objects and as delegated vars: the vars serve this
    // screen, and the State objects go to the section view and helpers, which write the same
    // values. target starts at user_memory and is free text, not a fixed choice.
    val targetState = remember { mutableStateOf("user_memory") }; var target by targetState; var sections by remember { mutableStateOf(false) }
    val archivedState = remember { mutableStateOf(false) }; var archived by archivedState; val editState = remember { mutableStateOf<JSONObject?>(null) }; var edit by editState
    val editTextState = remember { mutableStateOf("") }; var editText by editTextState; val deleteState = remember { mutableStateOf<JSONObject?>(null) }; var delete by deleteState; val temporaryState = remember { mutableStateOf<JSONObject?>(null) }; var temporary by temporaryState
    // shortSaved is the last summary known to be stored, and the screen counts as having unsaved
    // edits whenever shortSummary differs from it. limit holds the backfill event count as digits
    // only, starting at 200.
    val shortSummaryState = remember { mutableStateOf("") }; var shortSummary by shortSummaryState; val shortSavedState = remember { mutableStateOf("") }; var shortSaved by shortSavedState; var discard by remember { mutableStateOf(false) }; var limit by remember { mutableStateOf("200") }
    val previewState = remember { mutableStateOf<JSONObject?>(null) }; var preview by previewState; var rebuild by remember { mutableStateOf<JSONObject?>(null) }; val days = remember { mutableStateOf("") }
    // Both list and mutate send include_archived, so toggling the checkbox affects every later
    // call. mutate writes the flag into the caller's params object before sending it.
    fun list() = rpc.call("memory.list", obj("include_archived" to archived))
    fun mutate(method: String, params: JSONObject) = rpc.call(method, params.put("include_archived", archived))
    // Loads on first composition and again each time archived changes.
    LaunchedEffect(archived) { list() }
    // doc is null when no loaded document's target equals the typed text exactly, as happens while
    // a name is only half typed.
    val doc = objects(rpc.data, "documents").firstOrNull { text(it, "target") == target }; val timeline = child(rpc.data, "timeline"); val rebuildState = child(rpc.data, "timeline_rebuild"); val progress = child(rebuildState, "progress")
    // Copies the loaded summary into the editor only before the first load or when there are no
    // unsaved edits, so a refresh never overwrites text the user is still typing.
    // A loaded summary equal to the editor's text (a save's reply) marks that text saved.
    LaunchedEffect(doc?.let { text(it, "content") }, target) { if (target == "short_summary" && (shortSaved.isEmpty() || shortSummary == shortSaved || shortSummary == doc?.let { text(it, "content") })) { shortSummary = doc?.let { text(it, "content") }.orEmpty(); shortSaved = shortSummary } }
    // Poll while a timeline rebuild is running.
    LaunchedEffect(target, text(progress, "state")) { while (target == "timeline" && text(progress, "state") == "running") { delay(3000); if (!rpc.busy) list() } }
    // While a temporary item is open, its editor replaces the screen, and the return skips
    // everything after it, including this screen's BackHandler and dialogs. Closing the editor
    // clears temporary and reloads the list.
    temporary?.let { source -> TemporaryMemoryEditor(controller, source, strings(rpc.data, "temporary_kinds"), archived) { temporary = null; list() }; return }
    // The handler is enabled only while busy or while the summary has unsaved edits. A back press
    // while busy is then swallowed, and one with edits opens the discard dialog instead of
    // leaving. When clean, the press passes to whatever handles back outside this screen.
    val clean = !rpc.busy && shortSummary == shortSaved; BackHandler(!clean) { if (!rpc.busy) if (shortSummary == shortSaved) back() else discard = true }
    // The top-bar back follows the same rules as the system back.
    // "Sections" switches between the typed document and the section view, which opens on the overview.
    Page(tr("ios.memory.89c8a2851d"), { if (!rpc.busy) if (shortSummary == shortSaved) back() else discard = true }, { if (!rpc.busy) list() }, actions = { TextButton({ if (!rpc.busy) { sections = !sections; if (sections) target = "doctor" } }) { Text(tr("Sections")) } }) { padding ->
        if (sections) MemoryScreenSections(padding, rpc, doc, rebuildState, timeline, targetState, editState, editTextState, deleteState, shortSummaryState, shortSavedState, archivedState, temporaryState, progress, days, previewState)
        else Form(padding) {
            // The target is typed, not chosen, so each keystroke changes which document doc picks
            // out.
            Column { OutlinedTextField(value = target, onValueChange = { if (!rpc.busy) target = it }, label = { Text(tr("ios.memory.1cf1a4a99a")) }, singleLine = true, readOnly = rpc.busy, enabled = !rpc.busy, modifier = Modifier.fillMaxWidth()); ErrorNotice(rpc.error) }
            if (rpc.busy) LoadingNotice()
            // The archived switch is offered only for the timeline, rejected and organization
            // targets, but the flag stays in force for every call after the target changes.
            if (target in listOf("timeline", "rejected_memory", "organization")) Row { Text(tr("ui.ui.memory_view.archived"), Modifier.weight(1f)); Checkbox(checked = archived, enabled = !rpc.busy, onCheckedChange = { if (!rpc.busy) archived = it }) }
            val items = objects(doc, "items")
            // For the timeline, Backfill asks for a preview with the typed limit and the current
            // timeline_version; an empty limit is sent as 0 and "200" as 200, and the reply's
            // preview opens the first confirmation. For the short summary, Save and Discard are
            // enabled only while the text differs from shortSaved, and Discard restores the saved
            // text without any call.
            when (target) { "timeline" -> Row { OutlinedTextField(value = limit, onValueChange = { if (!rpc.busy && it.all(Char::isDigit)) limit = it }, label = { Text(tr("ui.ui.memory_view.events")) }, singleLine = true, enabled = !rpc.busy, modifier = Modifier.weight(1f)); TextButton(onClick = { if (!rpc.busy) rpc.call("memory.document.update", obj("timeline_operation" to "backfill_preview", "expected_version" to text(timeline, "timeline_version"), "limit" to (limit.toIntOrNull() ?: 0))) { r -> preview = child(r, "preview") } }, enabled = !rpc.busy) { Text(tr("ui.ui.memory_view.backfill")) } }; "short_summary" -> Column { OutlinedTextField(value = shortSummary, onValueChange = { if (!rpc.busy) shortSummary = it }, minLines = 4, enabled = !rpc.busy, modifier = Modifier.fillMaxWidth()); Row { TextButton(enabled = !rpc.busy && shortSummary != shortSaved, onClick = { if (!rpc.busy) mutate("memory.short_summary.update", obj("summary" to shortSummary)) }) { Text(tr("app.save")) }; TextButton(enabled = !rpc.busy && shortSummary != shortSaved, onClick = { if (!rpc.busy) shortSummary = shortSaved }) { Text(tr("Discard")) } } } }
            // A rebuild's progress with Pause and Resume; its preview by days leads to the same two
            // confirmations as the backfill.
            if (target == "timeline" && rebuildState.length() > 0) Group(tr("ui.ui.memory_view.timeline_title")) { MemoryScreenStatusContent(rpc, progress, days, archivedState, previewState) }
            // Creates a blank temporary item of kind other, and the item in the reply opens
            // straight away in the temporary editor.
            if (target == "timeline") TextButton(onClick = { if (!rpc.busy) rpc.call("memory.temporary.create", obj("kind" to "other", "title" to "", "summary" to "")) { r -> temporary = child(r, "item") } }, enabled = !rpc.busy) { Text(tr("+ Add item")) }
            if (items.isEmpty()) Text(tr("(empty)"))
            // Each card action maps to a request. Prepend and append send blank text, while insert
            // after also sends the card's index, so the third card (index 2) sends item_index 2.
            // Restore sends a revision with the timeline's version, and any other item as a
            // rejected restore by its temporary_id. Edit copies the item's content into the edit
            // box as the dialog opens.
            items.forEachIndexed { index, item -> MemoryCard(item, target, index, rpc.busy, { if (rpc.busy) return@MemoryCard; edit = item; editText = text(item, "content") }, { if (!rpc.busy) delete = item }, { if (!rpc.busy) mutate("memory.document.update", memoryItemEdit(item, "prepend", null, "")) }, { if (!rpc.busy) mutate("memory.document.update", memoryItemEdit(item, "append", null, "")) }, { if (!rpc.busy) mutate("memory.document.update", memoryItemEdit(item, "insert_after", index, "")) }, { enabled -> if (!rpc.busy) mutate("memory.document.update", obj("temporary_item_id" to text(item, "temporary_id"), "enabled" to enabled)) }, { if (rpc.busy) return@MemoryCard; if (item.has("revision_id")) mutate("memory.document.update", obj("revision_id" to text(item, "revision_id"), "expected_version" to text(timeline, "timeline_version"))) else mutate("memory.rejected.restore", obj("id" to text(item, "temporary_id"))) }, { if (!rpc.busy) mutate("memory.forget.execute", obj("id" to text(item, "forget_id"))) }) }
        }
    }
    // A card's item becomes an edit of that item; the section view hands in its edit request ready.
    edit?.let { m -> AlertDialog(onDismissRequest = { if (!rpc.busy) edit = null }, confirmButton = { MemoryScreenSaveAction(rpc, if (m.has("content")) memoryItemEdit(m, "edit", null, editText) else m, editTextState, archivedState, editState) }, dismissButton = { TextButton(enabled = !rpc.busy, onClick = { if (!rpc.busy) edit = null }) { Text(tr("Cancel")) } }, title = { Text(tr("Edit")) }, text = { Column { OutlinedTextField(value = editText, onValueChange = { if (!rpc.busy) editText = it }, enabled = !rpc.busy, minLines = 5, modifier = Modifier.fillMaxWidth()); ErrorNotice(rpc.error) } }) }
    // Items with a temporary_id, and the section view's temporary items (by their id), go through the
    // temporary delete call. Any other item is sent back unchanged as the update request.
    delete?.let { m -> Confirm(tr("Delete this memory item?"), tr("This cannot be undone."), { delete = null }) { if (m.has("temporary_id") || m.has("id")) mutate("memory.temporary.delete", obj("id" to text(m, if (m.has("temporary_id")) "temporary_id" else "id"), "confirmed" to true)) else mutate("memory.document.update", m) } }
    // Accepting the preview, which shows its from–through range, sends nothing yet; it only raises
    // the second confirmation.
    preview?.let { p -> Confirm(tr("ui.ui.memory_view.backfill_confirm_title"), text(p, "from") + " – " + text(p, "through") + "\n" + tr("ui.ui.memory_view.backfill_warning"), { preview = null }) { rebuild = p } }
    // Only the second confirmation sends the confirm request, naming the preview by its id and
    // declaring both confirmations.
    rebuild?.let { p -> Confirm(tr("ui.ui.memory_view.rebuild_final_title"), tr("ui.ui.memory_view.rebuild_final_warning"), { rebuild = null }) { mutate("memory.document.update", obj("timeline_operation" to "confirm", "preview_id" to text(p, "id"), "confirmed" to true, "confirmations" to 2)) } }
    // Leaving through this dialog drops the unsaved summary, and it does nothing while a call is
    // running.
    if (discard) Confirm(tr("Discard changes?"), tr("Unsaved changes will be lost."), { discard = false }) { if (!rpc.busy) back() }
}

/**
 * Edits one temporary item on its own page with its own rpc. back is the caller's close callback,
 * used both for leaving and after a delete.
 */
@Composable
private fun TemporaryMemoryEditor(controller: ClientController, source: JSONObject, kinds: List<String>, archived: Boolean, back: () -> Unit) {
    // Each field is seeded once from source: kind falls back to other, status to active, and tags
    // are joined with a comma and space. The fields are not reseeded if source changes while this
    // editor stays composed.
    val rpc = rememberRpc(controller); val title = remember { mutableStateOf(text(source, "title")) }; val kind = remember { mutableStateOf(source.optString("kind", "other")) }; val summary = remember { mutableStateOf(text(source, "summary")) }; val location = remember { mutableStateOf(text(source, "location_name")) }; val address = remember { mutableStateOf(text(source, "address")) }; val tags = remember { mutableStateOf(strings(source, "tags").joinToString(", ")) }; val status = remember { mutableStateOf(source.optString("status", "active")) }
    // All four date keys are added here and never removed; the form sends each with its clear_ flag.
    val fields = remember { mutableStateMapOf<String, String>().apply { listOf("starts_at", "ends_at", "expires_at", "context_from").forEach { put(it, text(source, it)) } } }
    // Back is swallowed while a call runs, so the editor cannot close mid-request.
    BackHandler { if (!rpc.busy) back() }
    Page(tr("ios.temporary_information.7648c4e9ab"), { if (!rpc.busy) back() }) { padding ->
        Form(padding) {
            // TemporaryMemoryForm returns the form content, which is invoked here with this Form's
            // scope and writes into the states above.
            TemporaryMemoryForm(rpc, kinds, title, kind, summary, status, fields, archived, source, back, location, address, tags)(this)
            // Deletes the item by the source's id with no confirmation dialog, then leaves through
            // back from the reply callback, which also reloads the caller's list.
            Button(enabled = !rpc.busy, onClick = { if (!rpc.busy) rpc.call("memory.temporary.delete", obj("id" to text(source, "id"), "include_archived" to archived)) { back() } }) { Text(tr("app.delete")) }
        }
    }
}

/**
 * One item of the open document with the actions its kind allows: temporary items are switched on
 * and off, revisions and rejected items restored, organization items forgotten, and plain document
 * items get blank entries before, after or below them. Nothing can be pressed while busy.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemoryCard(item: JSONObject, target: String, index: Int, busy: Boolean, edit: () -> Unit, delete: () -> Unit, prepend: () -> Unit, append: () -> Unit, insertAfter: () -> Unit, enable: (Boolean) -> Unit, restore: () -> Unit, forget: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // Items are numbered from 1, so index 0 shows as "1.".
            MarkdownText("${index + 1}. ${text(item, "content")}")
            // The enable switch appears for temporary items in every view except the rejected one.
            if (item.has("temporary_id") && target != "rejected_memory") SwitchRow(tr("Enabled"), item.optBoolean("enabled"), !busy, onToggle = enable)
            FlowRow {
                TextButton(edit, enabled = !busy) { Text(tr("Edit")) }
                TextButton(delete, enabled = !busy) { Text(tr("Delete")) }
                // Restore shows for revisions and for every item in the rejected view.
                if (item.has("revision_id") || target == "rejected_memory") TextButton(restore, enabled = !busy) { Text(tr("Restore")) }
                if (item.has("forget_id")) TextButton(forget, enabled = !busy) { Text(tr("Forget")) }
                // Blank-entry actions appear only for items that have none of the temporary,
                // revision or forget ids.
                if (listOf("temporary_id", "revision_id", "forget_id").none(item::has)) {
                    TextButton(prepend, enabled = !busy) { Text(tr("Prepend")) }
                    TextButton(append, enabled = !busy) { Text(tr("Append")) }
                    TextButton(insertAfter, enabled = !busy) { Text(tr("Insert after")) }
                }
            }
        }
    }
}

/**
 * Builds an item request from the item's own target, content and edit_version, sending the last
 * two as the expected values. item_index is added only when an index is given. For example,
 * insert_after at index 2 with empty text yields item_action insert_after, empty text and
 * item_index 2.
 */
fun memoryItemEdit(document: JSONObject, action: String, index: Int?, text: String): JSONObject = obj("target" to text(document, "target"), "item_action" to action, "expected_content" to text(document, "content"), "expected_version" to text(document, "edit_version"), "text" to text).apply { if (index != null) put("item_index", index) }
