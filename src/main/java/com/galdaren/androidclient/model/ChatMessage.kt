/*
 * Immutable chat message that can carry attachments and an optional approval request.
 */
package com.galdaren.androidclient.model

/**
 * createdAt defaults to the clock at construction, so copy() keeps the original time.
 */
data class ChatMessage(
  val id: String,
  val role: String,
  val text: String,
  val status: String = "delivered",
  val attachments: List<ChatAttachment> = emptyList(),
  val approval: ApprovalRequest? = null,
  val sessionId: String? = null,
  val createdAt: Long = System.currentTimeMillis(),
  val eventId: String? = null,
  val sourceProjectId: String? = null,
  val displayKind: String? = null
)
