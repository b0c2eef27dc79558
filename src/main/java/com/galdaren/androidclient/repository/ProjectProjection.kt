/*
 * Keeps per-project data for one main session: revision counters, fetched state objects, the
 * current activity run per project and active assignments. Callers read a revision before
 * requesting, then pass it to acceptState or catalog, which drop the response if the revision
 * moved meanwhile. discover should run first, since assignment merging depends on the main session
 * id and support flag it sets. Public methods synchronize on the instance.
 */
package com.galdaren.androidclient.repository

import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.model.ProjectAssignment
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class ProjectProjection {
    var mainSessionId: String? = null
        private set
    var assignmentsSupported = false
        private set
    private val revisions = mutableMapOf<String, Long>()
    private val states = mutableMapOf<String, JSONObject>()
    private val activities = mutableMapOf<String, Pair<String, String?>>()
    private val retiredActivities = mutableMapOf<String, MutableSet<String>>()
    private var assignments = listOf<ProjectAssignment>()

    @Synchronized fun discover(response: JSONObject) {
        // A missing "ok" counts as true.
        if (response.optInt("version") != 1 || !response.optBoolean("ok", true)) return
        val nextMain = projectId(response, "main_session_id") ?: return
        // A different main session makes all per-project data stale, so everything is dropped and
        // revisions restart at 0.
        if (mainSessionId != nextMain) {
            mainSessionId = nextMain; assignments = emptyList(); states.clear(); revisions.clear(); activities.clear(); retiredActivities.clear()
        }
        assignmentsSupported = response.optInt("assignment_activity_version") == 1
    }
    @Synchronized fun revisions(): Map<String, Long> = revisions.toMap()
    @Synchronized fun revision(id: String): Long = revisions[id] ?: 0L
    /**
     * Bumping the revision makes responses requested under the old value fail; reading 3,
     * invalidating to 4, then acceptState with 3 returns false.
     */
    @Synchronized fun invalidate(id: String) { revisions[id] = revision(id) + 1 }
    @Synchronized fun state(id: String) = states[id]
    /**
     * Invalidating first rejects responses still in flight for the removed project.
     */
    @Synchronized fun remove(id: String) { invalidate(id); states.remove(id); activities.remove(id); retiredActivities.remove(id); assignments = assignments.filterNot { it.projectId == id } }
    @Synchronized fun activityRunId(id: String) = activities[id]?.first
    // Replaced or cancelled run ids are remembered so late updates for them are ignored.
    @Synchronized fun activity(id: String, runId: String?, action: String?, cancelledRunId: String? = null): Boolean {
        val old = activities[id]; val retired = retiredActivities.getOrPut(id) { mutableSetOf() }
        // A cancel always retires that run, but changes nothing else unless it is the current run.
        if (cancelledRunId != null) { retired += cancelledRunId; if (old?.first != cancelledRunId) return false }
        if (runId != null && runId in retired) return false
        // The replaced run is retired so its late updates fail the check above.
        if (old != null && old.first != runId) retired += old.first
        if (runId == null) activities.remove(id) else activities[id] = runId to action
        // Only a change of run id bumps the revision and returns true; the same run with a new
        // action updates the action yet returns false.
        val changed = old?.first != runId; if (changed) invalidate(id); return changed
    }
    @Synchronized fun clearActivity() {
        // Keys are copied because activity removes entries while iterating, and each removal bumps
        // that project's revision.
        activities.keys.toList().forEach { activity(it, null, null) }
        retiredActivities.clear()
    }

    @Synchronized fun acceptState(response: JSONObject, id: String, requestedRevision: Long): Boolean {
        if (revision(id) != requestedRevision || response.optInt("version") != 1) return false
        val state = response.optJSONObject("state") ?: return false
        if (projectId(state, "session_id") != id) return false
        // Accepting bumps the revision, so another response requested under the same revision is
        // rejected.
        states[id] = state; mergeAssignments(response, id); invalidate(id); return true
    }

    @Synchronized fun catalog(response: JSONObject, previous: List<Project>, requested: Map<String, Long>): List<Project> {
        if (response.optInt("version") != 1) throw IllegalArgumentException("unsupported_project_version")
        val sessions = response.getJSONArray("sessions")
        val next = (0 until sessions.length()).map { index ->
            val session = sessions.getJSONObject(index)
            val id = projectId(session, "id") ?: throw IllegalStateException("invalid_project_identity")
            // Existing projects keep their other fields; only name and archived change, archived
            // being true only when archivedAt is present and not JSON null.
            previous.firstOrNull { it.id == id }.let { it ?: Project(id, session.getString("title")) }
                .copy(name = session.getString("title"), archived = session.has("archivedAt") && !session.isNull("archivedAt"))
        }
        ((assignments.map { it.projectId } + next.map { it.id }).toSet()).forEach { id ->
            if (revision(id) == (requested[id] ?: 0L)) mergeAssignments(response, id)
        }
        // Beforehand, assignments are refreshed for every project seen in either the catalog or
        // the current assignments whose revision still equals the requested one (missing counts as
        // 0), so a project absent from the catalog loses its assignments.
        return projectStates(next)
    }

    @Synchronized fun projectStates(projects: List<Project>) = projects.map { project ->
        states[project.id]?.let { state -> project.copy(status = state.optString("status", "idle"), approvalId = projectId(state, "approval_id")) } ?: project
    }
    /**
     * Without fetched state, status falls back to "idle" and run ids are null.
     */
    @Synchronized fun cards() = assignments.map { assignment ->
        val projectState = states[assignment.projectId]; val activity = activities[assignment.projectId]
        assignment.copy(
            projectRunId = projectState?.let { projectId(it, "run_id") },
            projectStatus = projectState?.optString("status", "idle") ?: "idle",
            expectedActivityRunId = projectState?.let { projectId(it, "activity_run_id") },
            activityRunId = activity?.first,
            actionKey = activity?.second
        )
    }

    private fun mergeAssignments(response: JSONObject, id: String) {
        // When unsupported, current assignments stay untouched.
        if (!assignmentsSupported || response.optInt("assignment_activity_version") != 1) return
        val active = response.optJSONArray("active_assignments") ?: return
        val fetched = (0 until active.length()).mapNotNull { index ->
            val value = active.getJSONObject(index)
            // Entries for other projects or sessions, other states, or lacking an id, parent run
            // id or readable createdAt are dropped.
            if (projectId(value, "project_id") != id || projectId(value, "main_session_id") != mainSessionId ||
                value.optString("state") !in setOf("admitted", "running", "waitingForInput")) null
            else ProjectAssignment(
                projectId(value, "id") ?: return@mapNotNull null,
                mainSessionId!!,
                id,
                projectId(value, "parent_run_id") ?: return@mapNotNull null,
                value.optString("title"),
                projectDate(value.opt("createdAt")) ?: return@mapNotNull null,
                projectId(value, "run_id"),
                value.getString("state")
            )
        }
        // This project's assignments are fully replaced, deduplicated by id and ordered by
        // creation time, then id.
        assignments = (assignments.filterNot { it.projectId == id } + fetched).distinctBy { it.id }.sortedWith(compareBy({ it.createdAt }, { it.id }))
    }
}

/**
 * Blank values, the text "null" and non-UUID strings give null; valid ones come back in UUID's
 * lowercase canonical form.
 */
fun projectId(json: JSONObject, key: String): String? =
    json.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { value ->
        runCatching { UUID.fromString(value).toString() }.getOrNull()
    }

// Numeric dates are seconds since 2001-01-01 UTC; strings are ISO-8601 instants.
fun projectDate(value: Any?): Long? = when (value) {
    is Number -> ((value.toDouble() + 978_307_200.0) * 1000.0).toLong()
    is String -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    else -> null
}
