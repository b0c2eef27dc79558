/*
 * Immutable approval prompt; only id, title and detail have no defaults.
 */
package com.galdaren.androidclient.model

data class ApprovalRequest(
  val id: String,
  val title: String,
  val detail: String,
  val expiresAt: Long? = null,
  val resolved: Boolean = false,
  val allowsTaskScope: Boolean = false
)
