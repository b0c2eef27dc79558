/*
 * Switches a project's archive status by asking the controller for the opposite of the current
 * flag.
 */
package com.galdaren.androidclient.ui

import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController

internal suspend fun toggleProjectArchive(controller: ClientController, project: Project, archived: MutableState<Boolean>) {
    // True restores the project and false completes it.
    if (archived.value) controller.restoreProject(project.id) else controller.completeProject(project.id)
}
