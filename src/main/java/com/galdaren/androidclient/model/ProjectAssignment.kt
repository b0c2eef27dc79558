/*
 * Immutable record tying a project to a main session and parent run.
 */
package com.galdaren.androidclient.model

data class ProjectAssignment(
    val id: String,
    val mainSessionId: String,
    val projectId: String,
    val parentRunId: String,
    val title: String,
    val createdAt: Long,
    val runId: String? = null,
    val state: String,
    val projectRunId: String? = null,
    val projectStatus: String = "idle",
    val activityRunId: String? = null,
    val expectedActivityRunId: String? = null,
    val actionKey: String? = null
)
