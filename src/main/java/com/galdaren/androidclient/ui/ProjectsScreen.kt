/*
 * Shows the project list with its create, rename, archive and delete actions. The state lives in
 * ProjectsScreen and is passed down as MutableState objects, so the body, the form and both
 * dialogs read and write the same values. The list's actions and the delete confirmation run
 * through perform. It launches the suspend call in the screen's coroutine scope, sets busy to
 * disable buttons and show progress, and stores any exception message in error. Which dialog shows
 * depends on editing, creating and remove, and showArchived picks whether active or archived
 * projects are listed.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ProjectsScreen(
    controller: ClientController,
    state: ClientState,
    openChat: () -> Unit,
    back: () -> Unit,
) {
    // The scope is tied to this composition, so coroutines started by perform are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Plain remember keeps these values across recompositions but not across a configuration
    // change, which resets them to their initial values.
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Project?>(null) }
    // One name buffer serves both dialogs: Start new project clears it to "" and Rename fills it
    // with the project's current name.
    val name = remember { mutableStateOf("") }
    val remove = remember { mutableStateOf<Project?>(null) }
    val showArchived = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    Page(tr("Projects"), back) { padding ->
        ProjectsScreenBody(padding, state, showArchived, editing, error, busy, name, remove, creating, scope, controller, openChat)
    }
    // editing (or creating) is cleared only after the save succeeds, so a failed save keeps the
    // dialog open with the typed name and shows the error.
    if (creating.value || editing.value != null) {
        // Dismissing clears both flags, so the dialog closes in create and rename mode alike; the
        // title uses editing == null to tell creation from renaming.
        AlertDialog(
            onDismissRequest = { editing.value = null; creating.value = false },
            title = { Text(tr(if (editing.value == null) "New project" else "Rename project")) },
            text = { OutlinedTextField(name.value, { name.value = it }, label = { Text(tr("Name")) }) },
            dismissButton = {
                TextButton(
                    onClick = { editing.value = null; creating.value = false },
                    enabled = !busy.value,
                ) { Text(tr("Cancel")) }
            },
            confirmButton = { ProjectsScreenSubmitButton(name, busy, editing, error, creating, scope, controller) },
        )
    }
    // The project is captured when the dialog opens. remove is cleared inside the perform block
    // only after deleteProjectAction returns, so if the delete throws, the dialog stays open and
    // error holds the message.
    remove.value?.let { project ->
        AlertDialog(
            onDismissRequest = { remove.value = null },
            title = { Text(tr("Delete project?")) },
            text = { Text(project.name) },
            dismissButton = {
                TextButton(
                    onClick = { remove.value = null },
                    enabled = !busy.value,
                ) { Text(tr("Cancel")) }
            },
            confirmButton = {
                TextButton(
                    onClick = { perform(scope, busy, error) { deleteProjectAction(controller, project); remove.value = null } },
                    enabled = !busy.value,
                ) { Text(tr("Delete")) }
            },
        )
    }
}

@Composable
internal fun ColumnScope.ProjectsScreenForm(
    state: ClientState,
    showArchived: MutableState<Boolean>,
    editing: MutableState<Project?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    remove: MutableState<Project?>,
    creating: MutableState<Boolean>,
    scope: CoroutineScope,
    controller: ClientController,
    openChat: () -> Unit,
) {
            // The screen's own error takes precedence over the controller's state.error, so the
            // last failed local action hides any shared error until the next perform clears it.
            ErrorNotice(error.value ?: state.error)
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The nav row gets the same scope, busy and error, so its actions share this screen's
            // progress bar and error notice.
            Group { with(ProjectsScreenNavRow(scope, controller, openChat, busy, error)) { Content() } }
            // Creation is offered only in the active view.
            if (!showArchived.value) Group {
                GaldarenButton(
                    tr("Start new project"),
                    enabled = !busy.value,
                    // Opens the name dialog; its Save creates the project.
                    onClick = { editing.value = null; name.value = ""; creating.value = true },
                )
            }
            // For example, with showArchived false, a list of three projects where one is archived
            // renders two rows.
            state.projects.filter { it.archived == showArchived.value }.forEach { project ->
                Group {
                    // For example, status "running", unread and a non-null approvalId give the
                    // subtitle "Running · Unread · Approval required" (each part passed through
                    // tr). Status "idle" or null drops the first part, and with no parts the
                    // subtitle is an empty string.
                    NavRow(
                        title = project.name,
                        icon = Icons.Default.FolderOpen,
                        subtitle = listOfNotNull(
                            project.status?.takeUnless { it == "idle" }?.replaceFirstChar { it.uppercase() }?.let { tr(it) },
                            if (project.unread) tr("Unread") else null,
                            if (project.approvalId != null) tr("Approval required") else null,
                        ).joinToString(" · "),
                        enabled = !busy.value,
                        onClick = {
                            perform(scope, busy, error) { selectProjectAndOpenChat(controller, project, openChat) }
                        },
                    )
                    // Rename sets editing but not creating, which is enough to open the dialog in
                    // rename mode.
                    Row {
                        TextButton(
                            onClick = {
                                editing.value = project
                                name.value = project.name
                            },
                            enabled = !busy.value,
                        ) { Text(tr("Rename")) }
                        TextButton(
                            onClick = {
                                perform(scope, busy, error) {
                                    // Flips away from the current view: in the active list this
                                    // archives (completes), in the archived list it restores.
                                    toggleProjectArchive(controller, project, showArchived)
                                }
                            },
                            enabled = !busy.value,
                        ) { Text(if (showArchived.value) tr("Restore") else tr("Archive")) }
                        // Only marks the project, so deletion always goes through the confirmation
                        // dialog.
                        IconButton(onClick = { remove.value = project }, enabled = !busy.value) {
                            Icon(Icons.Default.Delete, tr("Delete project"))
                        }
                    }
                }
            }
            // Shown when no project matches the current view's archived flag, including when the
            // list is empty.
            if (state.projects.none { it.archived == showArchived.value }) Group {
                Text(
                    tr(if (showArchived.value) "ios.projects.empty_archive" else "ios.projects.empty_active"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
}

// Runs an action in the background, showing progress and keeping its error message.
internal fun perform(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) {
    // Nothing checks busy before launching; disabling the buttons is what prevents overlapping
    // actions.
    scope.launch {
        busy.value = true
        // Clears the previous message so a stale error disappears as soon as a new action starts.
        error.value = null
        try {
            block()
        } catch (e: Exception) {
            // An exception with a null message leaves error null, so the failure shows no local
            // text.
            error.value = e.message
        } finally {
            // Resets busy after success and failure alike, so the buttons become enabled again
            // either way.
            busy.value = false
        }
    }
}

/**
 * Both overloads compile to static methods taking (CoroutineScope, MutableState, MutableState,
 * Function1), so the extension needs a different JVM name to avoid a signature clash.
 */
@JvmName("performIn")
internal fun CoroutineScope.perform(busy: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) = perform(this, busy, error, block)
