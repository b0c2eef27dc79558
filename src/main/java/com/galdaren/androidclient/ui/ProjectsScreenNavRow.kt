/*
 * Draws the top navigation row, which clears the project selection and then opens the chat when
 * clicked. The click work runs in the given coroutine scope through perform, which is handed the
 * shared busy and error states.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.repository.ClientController

import kotlinx.coroutines.CoroutineScope

internal class ProjectsScreenNavRow(
    private val scope: CoroutineScope,
    private val controller: ClientController,
    private val openChat: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        NavRow(
            title = "Galdaren",
            icon = Icons.Default.ChatBubbleOutline,
            onClick = {
                scope.perform(busy, error) {
                    // No project selected: open the plain chat
                    controller.selectProject(null)
                    // Runs only after selectProject(null) returns within the same block, so the
                    // chat opens on the cleared selection.
                    openChat()
                }
            },
        )
    }
}
