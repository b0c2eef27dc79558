/*
 * Deletes the given project through the controller by its id; callable only from a coroutine.
 */
package com.galdaren.androidclient.ui

import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController

internal suspend fun deleteProjectAction(controller: ClientController, project: Project) {
    controller.deleteProject(project.id)
}
