/*
 * Shows a host's scheduled tasks or recent runs, edits one task as a draft, lists one task's runs,
 * and offers a row that picks a date and time. SchedulerScreen keeps three pieces of state: the
 * open draft, the task waiting for delete confirmation, and whether runs are shown instead of
 * tasks. While a draft is set, the editor replaces the list, and closing the editor clears the
 * draft and reloads. All loading goes through RPC calls that are skipped unless the host has pro
 * access. The editor compares the working copy with the draft it was opened with to decide whether
 * leaving needs a discard prompt.
 */
package com.galdaren.androidclient.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONObject

@Composable
fun SchedulerScreen(controller: ClientController, state: ClientState, back: () -> Unit) {
    val rpc = rememberRpc(controller)
    val editDraft = remember { mutableStateOf<ScheduleDraft?>(null) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }
    val runs = remember { mutableStateOf(false) }
    // The effect is keyed on the runs flag, so flipping it reloads with the other list method; it
    // also reloads when pro access changes.
    LaunchedEffect(state.hostHasProAccess, runs.value) { refreshTasks(state, rpc, runs) }
    editDraft.value?.let { draft ->
        val close = remember(state, rpc) { { editDraft.value = null; refreshTasks(state, rpc, runs) } }
        ScheduleEditor(controller, draft, close)
        // Returning early hides the list page and any pending delete dialog while the editor is
        // open.
        return
    }
    // A null hostHasProAccess counts as no access, so the add button stays disabled until the host
    // reports true; it opens a blank ScheduleDraft.
    Page(tr("ios.scheduled_tasks.417b1aedac"), back, remember(state, rpc) { { refreshTasks(state, rpc, runs) } }, { val proAccess = state.hostHasProAccess == true; val openNew = remember { { editDraft.value = ScheduleDraft() } }; IconButton(openNew, enabled = proAccess) { Icon(Icons.Default.Add, null) } }) {
        it ->
        Form(it, rowsContent = schedulerScreenContent(state, rpc, runs, editDraft, deleteTarget))
    }
    // Confirming sends a delete for the task's id with confirmed set to true, and the completion
    // callback reloads the list.
    deleteTarget.value?.let { task -> Confirm(tr("Delete task?"), text(task, "title"), remember { { deleteTarget.value = null } }, remember(rpc, task) { { rpc.call("scheduled_tasks.delete", obj("id" to text(task, "id"), "confirmed" to true), true) { refreshTasks(state, rpc, runs) } } }) }
}

internal fun setSchedulerRuns(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun refreshTasks(state: ClientState, rpc: RpcScreenState, runs: MutableState<Boolean>) {
    // Without pro access nothing is requested, and any earlier data stays in rpc.
    if (state.hostHasProAccess == true) rpc.call(if (runs.value) "scheduled_task_runs.list" else "scheduled_tasks.list", JSONObject(), true)
}

@Composable
private fun ScheduleEditor(controller: ClientController, draft: ScheduleDraft, back: () -> Unit) {
    val state = rememberRpc(controller)
    val draftState = remember { mutableStateOf(draft) }
    val discard = remember { mutableStateOf(false) }
    val runs = remember { mutableStateOf(false) }
    // The runs view is only reachable for a saved task (non-null id), and its back action returns
    // to the editor.
    if (runs.value && draft.id != null) { ScheduledTaskRuns(controller, draft.id) { runs.value = false }; return }
    // The page's back arrow and the system back gesture both go through leave, so unsaved edits
    // are never dropped silently.
    val leaveAction = remember(state, draft, back) { { leave(state, draft, back, draftState, discard) } }; BackHandler(onBack = leaveAction)
    val context = LocalContext.current
    val strings = LocalStrings.current
    val locale = Locale.forLanguageTag(strings.code)
    Page(tr(if (draft.id == null) "New task" else "Edit task"), leaveAction) { padding -> Form(
        padding,
        rowsContent = scheduleEditorContent(state, draft, context, back, draftState, locale, runs)
    ) }
    // Discarding leaves only while no RPC is busy; otherwise the dialog stays open.
    if (discard.value) Confirm(tr("Discard changes?"), tr("Unsaved changes will be lost."), remember { { discard.value = false } }, remember(state, back) { { if (!state.busy) back() } })
}

// Asks for confirmation instead of leaving when the draft has unsaved edits.
private fun leave(rpc: RpcScreenState, draft: ScheduleDraft, back: () -> Unit, draftState: MutableState<ScheduleDraft>, discard: MutableState<Boolean>) { if (rpc.busy) return; if (draftState.value != draft) discard.value = true else back() }

/**
 * Because only the time field is replaced through copy, the working draft now differs from the
 * initial one, so leave will ask before discarding.
 */
internal fun pickTime(context: Context, state: MutableState<ScheduleDraft>) {
    // A blank or malformed time makes the parse throw inside runCatching, and the
    // picker then starts at 09:00. The chosen time is written zero-padded in 24-hour form, so 7:05
    // becomes "07:05".
    val time = runCatching { LocalTime.parse(state.value.time) }.getOrDefault(LocalTime.of(9, 0)); TimePickerDialog(context, { _, hour, minute -> state.value = state.value.copy(time = "%02d:%02d".format(Locale.ROOT, hour, minute)) }, time.hour, time.minute, true).show() }

@Composable
private fun ScheduledTaskRuns(controller: ClientController, taskId: String, back: () -> Unit) {
    val rpc = rememberRpc(controller)
    // Runs load once for each taskId, and back returns to the editor rather than the task list.
    LaunchedEffect(taskId) { refreshRuns(rpc, taskId) }; BackHandler(onBack = back)
    Page(tr("Recent runs"), back, remember(rpc, taskId) { { refreshRuns(rpc, taskId) } }) { padding ->
        Form(
            padding,
            rowsContent = scheduledTaskRunsContent(rpc)
        )
    }
}

/**
 * Runs are filtered by task_id here, while refreshTasks requests all runs with empty params.
 */
private fun refreshRuns(rpc: RpcScreenState, taskId: String) { rpc.call("scheduled_task_runs.list", obj("task_id" to taskId)) }

@Composable
fun DateTimeRow(title: String, value: String, enabled: Boolean = true, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // value must be an ISO-8601 instant; blank or unparsable text falls back to the current time,
    // so the row shows "now" rather than failing.
    val time = runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()) }.getOrDefault(ZonedDateTime.now())
    // A date pick opens a time pick, and only the second choice calls onChange. DatePickerDialog
    // months start at 0, so choosing March yields 2, which becomes 3 here. Seconds and nanoseconds
    // are zeroed, and the result is written as a UTC instant string ending in Z.
    val openDate = remember(context, time, onChange) { { DatePickerDialog(context, { _, year, month, day ->
        TimePickerDialog(context, { _, hour, minute ->
            onChange(ZonedDateTime.of(year, month + 1, day, hour, minute, 0, 0, ZoneId.systemDefault()).toInstant().toString())
        }, time.hour, time.minute, true).show()
    }, time.year, time.monthValue - 1, time.dayOfMonth).show() } }
    // The stored UTC instant is shown in the device zone, using the medium localized style.
    NavRow(title, value = time.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)), enabled = enabled, onClick = openDate)
}

/** The task list (or all recent runs); a task opens its editor, its delete icon asks first. */
private fun schedulerScreenContent(state: ClientState, rpc: RpcScreenState, runs: MutableState<Boolean>, editDraft: MutableState<ScheduleDraft?>, deleteTarget: MutableState<JSONObject?>): @Composable ColumnScope.() -> Unit = {
    if (state.hostHasProAccess != true) ProAccessNotice() else {
        RpcStatus(rpc)
        Group { SchedulerScreenChoiceRow(runs) }
        if (runs.value) Group { SchedulerScreenRunsList(rpc) } else Group {
            // An empty result shows the "No scheduled tasks" notice in place of any rows.
            val tasks = objects(rpc.data, "tasks")
            if (tasks.isEmpty()) Text(tr("No scheduled tasks"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            tasks.forEach { task ->
                Row {
                    // A task with no "enabled" field is shown as Enabled. Tapping builds a fresh
                    // draft from the task's JSON, which switches the screen to the editor.
                    NavRow(text(task, "title"), subtitle = text(task, "prompt"), value = tr(if (task.optBoolean("enabled", true)) "Enabled" else "Paused"), enabled = !rpc.busy, modifier = Modifier.weight(1f)) { editDraft.value = ScheduleDraft.from(task) }
                    IconButton({ deleteTarget.value = task }, enabled = !rpc.busy) { Icon(Icons.Default.Delete, tr("Delete")) }
                }
            }
        }
    }
}

/**
 * Returns a lambda so Form can call the editor body inside its own ColumnScope.
 */
private fun scheduleEditorContent(rpc: RpcScreenState, initial: ScheduleDraft, context: Context, back: () -> Unit, draft: MutableState<ScheduleDraft>, locale: Locale, runs: MutableState<Boolean>): @Composable ColumnScope.() -> Unit =
    { ScheduleEditorFormContent(rpc, initial, context, back, draft, locale, runs) }

private fun scheduledTaskRunsContent(rpc: RpcScreenState): @Composable ColumnScope.() -> Unit = { ScheduledTaskRunsForm(rpc) }

/**
 * Builds a ScheduleEditorContent from the editor's arguments and renders its Content in the
 * caller's column.
 */
@Composable
internal fun ColumnScope.ScheduleEditorTaskDetails(rpc: RpcScreenState, context: Context, back: () -> Unit, draft: MutableState<ScheduleDraft>, locale: Locale) =
    with(ScheduleEditorContent(rpc, context, back, draft, locale)) { Content() }
