/*
 * Immutable attachment record; only id and name lack defaults, and progress starts at 0f.
 */
package com.galdaren.androidclient.model

data class ChatAttachment(
  val id: String,
  val name: String,
  val mime: String = "application/octet-stream",
  val localUri: String? = null,
  val progress: Float = 0f,
  val status: String = "available"
)
