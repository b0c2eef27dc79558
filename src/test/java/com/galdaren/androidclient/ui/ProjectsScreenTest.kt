package com.galdaren.androidclient.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.standin.objects
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The projects screen on the real ClientRepository, paired with the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class ProjectsScreenTest : StandInScreenTest() {
    /**
     * Counts calls of the screen's open-project callback.
     */
    private var opened = 0
    /**
     * Id of the seeded project titled Garden plan, which the second test opens and deletes.
     */
    private val garden = "6f1c2b3a-4d5e-4f60-8a7b-9c0d1e2f3a4b"

    private fun seeded(seed: (JSONObject) -> Unit = {}) = start(seed, { it.projects.size == 2 }) { state -> ProjectsScreen(repository, state, { opened++ }, {}) }
    private fun hostProject(title: String) = host.data().getJSONArray("projects").objects().firstOrNull { it.getString("title") == title }
    /**
     * Returns -1 when the title is absent, which is why the waits test for >= 0.
     */
    private fun index(title: String, archived: Boolean) = repository.state.value.projects.filter { it.archived == archived }.indexOfFirst { it.name == title }

    @Test
    fun startRenameArchiveAndRestoreAProject() {
        seeded()
        compose.onNodeWithText("Start new project").performClick()
        // Save stays disabled while the name is empty.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Tax 2026")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(TIMEOUT) { hostProject("Tax 2026") != null && index("Tax 2026", false) >= 0 }

        compose.onAllNodesWithText("Rename")[index("Tax 2026", false)].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Taxes 2026")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(TIMEOUT) { index("Taxes 2026", false) >= 0 }
        // Kept so the end of the test can prove that restoring keeps the same project id.
        val id = hostProject("Taxes 2026")!!.getString("id")

        compose.onAllNodesWithText("Archive")[index("Taxes 2026", false)].performClick()
        compose.waitUntil(TIMEOUT) { index("Taxes 2026", true) >= 0 }
        // Archiving is stored on the host as an archivedAt field and removed again on restore.
        assertTrue(hostProject("Taxes 2026")!!.has("archivedAt"))
        compose.onNodeWithText("Taxes 2026").assertDoesNotExist()
        compose.onNodeWithText("Archived").performClick()
        compose.onNodeWithText("Old invoices").assertExists()
        compose.onAllNodesWithText("Restore")[index("Taxes 2026", true)].performClick()
        compose.waitUntil(TIMEOUT) { index("Taxes 2026", false) >= 0 }
        assertEquals(false, hostProject("Taxes 2026")!!.has("archivedAt"))
        assertEquals(id, repository.state.value.projects.first { it.name == "Taxes 2026" }.id)
    }

    @Test
    fun openAProjectChatLoadOlderReturnToMainChatAndDeleteItWithItsQueue() {
        // 110 older messages, so the first history page (100) leaves some to load.
        seeded { data ->
            val project = data.getJSONArray("projects").getJSONObject(0).put("status", "running")
            val messages = project.getJSONArray("messages").objects()
            // The seeded messages go before the project's own, one minute apart, so old 0 is the
            // earliest.
            project.put("messages", org.json.JSONArray((0 until 110).map { i ->
                JSONObject().put("id", UUID.randomUUID().toString()).put("session_id", garden).put("role", "user").put("text", "old $i").put("createdAt", Instant.parse("2026-01-01T00:00:00Z").plusSeconds(i * 60L).toString())
            } + messages))
        }
        compose.onNodeWithText("Garden plan").performClick()
        // The first page holds 100 of the messages, and canLoadOlder shows more remain.
        await { it.selectedProjectId == garden && it.messages.size == 100 && it.canLoadOlder && it.projects.any { p -> p.status == "running" } }
        compose.onNodeWithText("Running").assertExists()
        assertEquals(1, opened)
        runBlocking { repository.loadOlder() }
        // 112 minus the 110 seeded leaves the project's own 2; old 0 first shows the older page
        // was put in front.
        await { it.messages.size == 112 && it.messages.first().text == "old 0" }
        runBlocking { repository.send("water the tomatoes", sessionId = garden) }
        // The host's desktop answers the sent text; the chat's last message must equal the first
        // part of that answer.
        await { it.messages.lastOrNull()?.text == host.desktop.answer("water the tomatoes").first }

        compose.onNodeWithText("Galdaren").performClick()
        await { it.selectedProjectId == null }
        // Returning to the main chat calls the open callback a second time.
        compose.waitUntil(TIMEOUT) { opened == 2 }

        // Before the delete the outgoing queue holds a message for this project; afterwards none
        // may remain.
        assertTrue(repository.database.outgoing().any { it.sessionId == garden })
        compose.onAllNodesWithContentDescription("Delete project")[index("Garden plan", false)].performClick()
        compose.onNodeWithText("Delete project?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        await { it.projects.none { p -> p.id == garden } }
        assertEquals(null, hostProject("Garden plan"))
        assertTrue(repository.database.outgoing().none { it.sessionId == garden })
    }
}
