/*
 * Renders the Save button. It creates a project, or renames the one being edited, using the
 * trimmed name, then clears the creating flag and the edit target.
 */
package com.galdaren.androidclient.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ProjectsScreenSubmitButton(
    nameState: MutableState<String>,
    busyState: MutableState<Boolean>,
    editState: MutableState<Project?>,
    errorState: MutableState<String?>,
    creatingState: MutableState<Boolean>,
    scope: CoroutineScope,
    controller: ClientController,
) {
    TextButton(
        {
            // The edit target is read at click time, outside the block, so that value decides
            // create versus rename.
            val editing = editState.value
            perform(scope, busyState, errorState) {
                val name = nameState.value.trim()
                if (editing == null) {
                    controller.createProject(name)
                } else {
                    controller.renameProject(editing.id, name)
                }
                creatingState.value = false
                editState.value = null
            }
        },
        enabled = nameState.value.isNotBlank() && !busyState.value,
    ) { Text(tr("Save")) }
}
