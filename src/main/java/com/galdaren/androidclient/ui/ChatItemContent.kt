/*
 * Renders one timeline entry of a lazy chat list, picked by index from the list given at
 * construction. An entry carrying a project assignment shows only the assignment card. Otherwise
 * its message is drawn in a column tagged with the message id, after a time separator when one is
 * mapped to that id. The attachment, read-aloud and request handlers are remembered so that
 * recomposition reuses them until their keys change.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.galdaren.androidclient.model.ChatAttachment
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController
import kotlinx.coroutines.CoroutineScope

class ChatItemContent(
    private val items: List<ChatTimelineEntry>,
    private val timeSeparators: Map<String, ChatTimeKind>,
    private val controller: ClientController,
    private val scope: CoroutineScope,
    private val voice: VoiceController,
    private val preferences: ClientPreferences,
    private val state: ClientState,
    private val previewState: MutableState<ChatAttachment?>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        itemIndex: Int,
    ) {
        // itemIndex must lie within items, or the list lookup throws.
        val item = items[itemIndex]
        val assignment = item.assignment
        if (assignment != null) {
            ProjectAssignmentCard(assignment)
            return
        }
        // An entry with neither an assignment nor a message draws nothing.
        val message = item.message ?: return
        Column(modifier = Modifier.testTag("message-${message.id}")) {
            timeSeparators[message.id]?.let { kind ->
                ChatTimeSeparator(message, kind)
            }
            // Rebuilt only when scope, controller or message changes, so each message keeps its
            // own attachment action across recompositions.
            val onAction = remember(scope, controller, message) {
                OpenAttachmentAction(
                    scope,
                    previewState,
                    controller,
                    message,
                    errorState,
                )
            }
            val onVoice = remember(voice, preferences) {
                ReadAloudAction(voice, preferences)
            }
            val onError = remember(scope, controller) {
                RequestLauncher(scope, controller, errorState)
            }
            MessageRow(
                message,
                controller,
                onAction,
                onVoice,
                onError,
                state.projects.any { project: Project -> project.id == message.sourceProjectId },
            )
        }
    }
}
