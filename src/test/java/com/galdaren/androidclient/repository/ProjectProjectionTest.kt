/*
 * Tests how ProjectProjection turns catalog, state and assignment responses into project rows and
 * assignment cards, and how ProjectHistory merges history pages. The shared projection first
 * discovers a main session id in upper case, while assignments carry it in lower case and are
 * still expected as cards. A state response is accepted only for the asked session and the current
 * revision. Acceptance then feeds projectStates, activity tracking and cards, and a later discover
 * with another main session clears them.
 */
package com.galdaren.androidclient.repository

import com.galdaren.androidclient.model.Project
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectProjectionTest {
    /**
     * Same UUID-shaped ids, e.g. id(100) is the main session.
     */
    private fun id(n: Int) = "00000000-0000-4000-8000-%012d".format(n)
    private val main = id(100)
    private val projection = ProjectProjection().apply {
        discover(JSONObject().put("version", 1).put("main_session_id", main.uppercase()).put("assignment_activity_version", 1))
    }
    /**
     * Every assignment shares parent run id(90) and run id(50); the session defaults to the main
     * one, and created is a number.
     */
    private fun assignment(n: Int, project: Int, state: String, created: Double, session: String = main) = JSONObject()
        .put("id", id(n)).put("project_id", id(project)).put("main_session_id", session).put("parent_run_id", id(90))
        .put("title", "task $n").put("createdAt", created).put("run_id", id(50)).put("state", state)

    @Test
    fun catalogKeepsLocalFieldsAndRefusesBadResponses() {
        val sessions = JSONArray().put(JSONObject().put("id", id(1)).put("title", "Renamed"))
            .put(JSONObject().put("id", id(2)).put("title", "Old").put("archivedAt", 1.0))
        // The local row's unread flag survives while its title is replaced; archivedAt marks the
        // second row archived.
        val projects = projection.catalog(JSONObject().put("version", 1).put("sessions", sessions), listOf(Project(id(1), "A", unread = true)), emptyMap())
        assertEquals(listOf(Project(id(1), "Renamed", unread = true), Project(id(2), "Old", archived = true)), projects)
        // An unknown version throws IllegalArgumentException, while a non-UUID session id throws
        // IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { projection.catalog(JSONObject().put("version", 2), emptyList(), emptyMap()) }
        val bad = JSONArray().put(JSONObject().put("id", "not-a-uuid").put("title", "x"))
        assertThrows(IllegalStateException::class.java) { projection.catalog(JSONObject().put("version", 1).put("sessions", bad), emptyList(), emptyMap()) }
    }

    @Test
    fun stateIsAcceptedOnlyForItsRevisionAndFeedsCards() {
        val state = JSONObject().put("session_id", id(1)).put("status", "running").put("run_id", id(50))
            .put("activity_run_id", id(60)).put("approval_id", id(70))
        // Of five assignments only 11 and 12 become cards: 13 is completed, 14 is for project 2
        // and 15 is under main session 101.
        val active = JSONArray().put(assignment(11, 1, "running", 20.0)).put(assignment(12, 1, "admitted", 10.0))
            .put(assignment(13, 1, "completed", 5.0)).put(assignment(14, 2, "running", 5.0)).put(assignment(15, 1, "running", 5.0, id(101)))
        val response = JSONObject().put("version", 1).put("state", state).put("assignment_activity_version", 1).put("active_assignments", active)
        // The response is for session 1, so it is refused when session 2 was asked.
        assertFalse(projection.acceptState(response, id(2), 0))
        assertTrue(projection.acceptState(response, id(1), 0))
        // Accepting bumps the revision, so a second response from the same request is stale.
        assertFalse(projection.acceptState(response, id(1), 0))
        // Status and approval id move onto the local project; the run ids stay in the projection.
        assertEquals(Project(id(1), "A", status = "running", approvalId = id(70)), projection.projectStates(listOf(Project(id(1), "A"))).single())
        // The first activity report for run 60 with a key is accepted.
        assertTrue(projection.activity(id(1), id(60), "web_search"))
        val cards = projection.cards()
        // Card 12, created at 10.0, comes before card 11, created at 20.0.
        assertEquals(listOf(id(12), id(11)), cards.map { it.id })
        // Card 11 carries the project run, its status, run 60 as both expected and current
        // activity run, and the key.
        with(cards[1]) { assertEquals(listOf(id(50), "running", id(60), id(60), "web_search"), listOf(projectRunId, projectStatus, expectedActivityRunId, activityRunId, actionKey)) }
        // A replaced run is retired, and a cancel of a run that is not current changes nothing.
        assertTrue(projection.activity(id(1), id(61), null))
        assertFalse(projection.activity(id(1), id(60), "again"))
        // Cancelling run 62, which is not current, returns false and leaves run 61.
        assertFalse(projection.activity(id(1), null, null, cancelledRunId = id(62)))
        assertEquals(id(61), projection.activityRunId(id(1)))
        // A new main session drops states and assignments.
        projection.discover(JSONObject().put("version", 1).put("main_session_id", id(101)))
        assertNull(projection.state(id(1)))
        assertEquals(emptyList<Any>(), projection.cards())
    }

    @Test
    fun historyMergesOnePagePerSessionInPlace() {
        fun item(n: Int, text: String, session: Int = 1) = JSONObject().put("id", id(n)).put("session_id", id(session)).put("text", text)
        val existing = JSONArray().put(item(2, "b")).put(item(3, "c"))
        // With older set, id 1 goes before the existing items and id 2 is replaced in place,
        // giving a, b2, c.
        val older = ProjectHistory.merge(existing, JSONArray().put(item(1, "a")).put(item(2, "b2")), true, id(1))
        assertEquals(listOf("a", "b2", "c"), (0 until older.length()).map { older.getJSONObject(it).getString("text") })
        // An item from session 2 in a page for session 1 throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ProjectHistory.merge(existing, JSONArray().put(item(4, "d", 2)), false, id(1)) }
    }
}
