/*
 * Immutable project record; only id and name are required, and every other field has a default.
 */
package com.galdaren.androidclient.model

data class Project(
    val id: String,
    val name: String,
    val archived: Boolean = false,
    val status: String = "idle",
    val unread: Boolean = false,
    val approvalId: String? = null
)
