/*
 * Selects the given project by its id, then opens the chat once that suspending selection returns.
 */
package com.galdaren.androidclient.ui

import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController

internal suspend fun selectProjectAndOpenChat(controller: ClientController, project: Project, openChat: () -> Unit) {
    controller.selectProject(project.id)
    openChat()
}
