/*
 * Works out how a project assignment should be shown, merges visible assignments into the chat
 * message list by creation time, and draws one assignment as a card. chatTimeline filters
 * assignments by state, main session and optional project, sorts them, then walks the messages
 * once and slots each assignment in by its createdAt. ProjectAssignmentCard calls
 * assignmentPresentation, then looks up translated labels for the status, and for the current
 * action when one is present. The merge never sorts messages, so it expects them already ordered
 * by createdAt.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.model.ChatMessage
import com.galdaren.androidclient.model.ProjectAssignment

internal fun assignmentPresentation(assignment: ProjectAssignment): AssignmentPresentation {
    // The runId != null check stops two null ids from counting as a match, so an assignment with
    // no run is never treated as current.
    val current = assignment.state == "running"
        && assignment.runId != null
        && assignment.runId == assignment.projectRunId
    // Branch order matters: waitingForInput wins over every other state. Example: state "running",
    // runId "r1", projectRunId "r1" and projectStatus "queued" gives "queued", not working. Any
    // case that matches no branch falls to "updating".
    return when {
        assignment.state == "waitingForInput" ->
            AssignmentPresentation("waiting_input", false, null)
        current
            && assignment.projectStatus == "awaiting_approval" ->
            AssignmentPresentation("awaiting_approval", false, null)
        assignment.state == "admitted"
            || (current && assignment.projectStatus == "queued") ->
            AssignmentPresentation("queued", false, null)
        current && assignment.projectStatus == "running" -> {
            // The action key is kept only when it is non-empty and the activity run id is non-null
            // and equals the expected one. Otherwise it becomes null, and the card shows the plain
            // status label.
            val actionKey = assignment.actionKey
                ?.takeIf {
                    it.isNotEmpty()
                        && assignment.activityRunId != null
                        && assignment.activityRunId == assignment.expectedActivityRunId
                }
            AssignmentPresentation("running", true, actionKey)
        }
        else -> AssignmentPresentation("updating", false, null)
    }
}

/**
 * Returns messages and assignments in one list. Each assignment keeps its sorted order and appears
 * exactly once.
 */
internal fun chatTimeline(
    messages: List<ChatMessage>,
    assignments: List<ProjectAssignment>,
    mainSessionId: String?,
    projectId: String?
): List<ChatTimelineEntry> {
    // Assignments in any other state are dropped from the timeline entirely.
    val visibleStates = setOf("admitted", "running", "waitingForInput")
    val visibleAssignments = assignments
        .filter {
            it.state in visibleStates
                && it.mainSessionId == mainSessionId
                && (projectId == null || it.projectId == projectId)
        }
        .sortedWith(compareBy({ it.createdAt }, { it.id }))
    val timeline = mutableListOf<ChatTimelineEntry>()
    var index = 0
    // Each assignment is placed before the first message created after it.
    messages.forEach { message ->
        while (
            index < visibleAssignments.size
            && visibleAssignments[index].createdAt <= message.createdAt
        ) {
            timeline += ChatTimelineEntry(assignment = visibleAssignments[index])
            index += 1
        }
        timeline += ChatTimelineEntry(message = message)
    }
    // Assignments newer than every message are appended after the last message. If messages is
    // empty, all visible assignments end up here in sorted order.
    while (index < visibleAssignments.size) {
        timeline += ChatTimelineEntry(assignment = visibleAssignments[index])
        index += 1
    }
    return timeline
}

@Composable
internal fun ProjectAssignmentCard(assignment: ProjectAssignment) {
    val presentation = assignmentPresentation(assignment)
    val strings = LocalStrings.current
    // The key is built from the presentation status, so each status string from
    // assignmentPresentation needs a matching project_assignment entry.
    val statusLabel = tr("project_assignment.${presentation.status}")
    // An untranslated action key comes back unchanged; then the status label is used.
    val status = presentation.actionKey
        ?.let { key ->
            val actionKey = "ui.app.app_environment.tool_progress.action.$key"
            strings(actionKey).takeIf { it != actionKey }
        }
        ?: statusLabel

    Surface(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .testTag("project-assignment-${assignment.id}"),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // Only the "running" presentation sets isWorking and shows a spinner. Other
                // statuses get a hand icon for awaiting_approval and a folder icon otherwise.
                if (presentation.isWorking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        imageVector = if (
                            presentation.status == "awaiting_approval"
                        ) {
                            Icons.Default.PanTool
                        } else {
                            Icons.Default.FolderOpen
                        },
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = assignment.title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = status,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // This line is shown under every assignment card, whatever its status.
            Text(
                text = tr("project_assignment.continue_chat"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
