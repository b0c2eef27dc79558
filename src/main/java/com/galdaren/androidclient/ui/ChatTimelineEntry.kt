/*
 * Wraps a chat message or a project assignment as one timeline entry with a kind-prefixed id.
 */
package com.galdaren.androidclient.ui

import com.galdaren.androidclient.model.ChatMessage
import com.galdaren.androidclient.model.ProjectAssignment

data class ChatTimelineEntry(
    val message: ChatMessage? = null,
    val assignment: ProjectAssignment? = null
) {
    /**
     * The message wins if both are set; if neither is set, the !! throws.
     */
    val id: String
        get() = when {
            message != null -> "message:${message.id}"
            else -> "assignment:${assignment!!.id}"
        }
}
