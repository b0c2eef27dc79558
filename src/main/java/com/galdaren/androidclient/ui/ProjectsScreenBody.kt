/*
 * Lays out the projects screen body. A two-option switch between active and archived projects sits
 * above the project form. Each piece of screen state is passed down as a MutableState, so the form
 * reads and writes the same values the caller holds.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ProjectsScreenBody(
    padding: PaddingValues,
    clientState: ClientState,
    archivedState: MutableState<Boolean>,
    editState: MutableState<Project?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    nameState: MutableState<String>,
    removeState: MutableState<Project?>,
    creatingState: MutableState<Boolean>,
    scope: CoroutineScope,
    controller: ClientController,
    openChat: () -> Unit,
) {
    Column(Modifier.padding(padding)) {
        // Index 1 maps to archivedState true and 0 to false. Picking Archived sets the flag, and
        // the selected index is recomputed from it.
        SegmentedControl(
            selected = if (archivedState.value) 1 else 0,
            options = listOf(tr("Active"), tr("Archived")),
            onSelect = { archivedState.value = it == 1 })
        Form {
            // The state holders themselves are handed over, not their values, so writes made
            // inside the form reach this screen and its caller.
            ProjectsScreenForm(
                state = clientState,
                showArchived = archivedState,
                editing = editState,
                error = errorState,
                busy = busyState,
                name = nameState,
                remove = removeState,
                creating = creatingState,
                scope = scope,
                controller = controller,
                openChat = openChat,
            )
        }
    }
}
