package com.galdaren.androidclient.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientRepository
import com.galdaren.standin.StandInHost
import com.galdaren.standin.objects
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The projects screen on the real ClientRepository, paired with the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class ProjectsScreenTest {
    private val folder = TemporaryFolder()
    // No manifest merger adds ui-test-manifest's host activity, so it is registered here.
    private val hostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(folder).around(hostActivity).around(compose)
    private lateinit var host: StandInHost
    private lateinit var repository: ClientRepository
    private var opened = 0
    private val garden = "6f1c2b3a-4d5e-4f60-8a7b-9c0d1e2f3a4b"

    private fun start(seed: (JSONObject) -> Unit = {}) {
        host = StandInHost(File(folder.root, "host-data.json")).start().also { it.trustInProcess() }
        host.desktop.edit(seed)
        repository = ClientRepository(RuntimeEnvironment.getApplication())
        runBlocking { repository.pair(host.pairingLink()) }
        repository.setForeground(true)
        await { it.connection == "live" && it.projects.size == 2 }
        compose.setContent {
            ClientTheme(ClientPreferences(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication()) {
                val state by repository.state.collectAsState()
                ProjectsScreen(repository, state, { opened++ }, {})
            }
        }
    }
    @After fun stop() { runBlocking { repository.disconnect() }; host.stop() }

    private fun await(condition: (ClientState) -> Boolean) = compose.waitUntil(20_000) { condition(repository.state.value) }
    private fun hostProject(title: String) = host.data().getJSONArray("projects").objects().firstOrNull { it.getString("title") == title }
    private fun index(title: String, archived: Boolean) = repository.state.value.projects.filter { it.archived == archived }.indexOfFirst { it.name == title }

    @Test
    fun startRenameArchiveAndRestoreAProject() {
        start()
        compose.onNodeWithText("Start new project").performClick()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Tax 2026")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(20_000) { hostProject("Tax 2026") != null && index("Tax 2026", false) >= 0 }

        compose.onAllNodesWithText("Rename")[index("Tax 2026", false)].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Taxes 2026")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(20_000) { index("Taxes 2026", false) >= 0 }
        val id = hostProject("Taxes 2026")!!.getString("id")

        compose.onAllNodesWithText("Archive")[index("Taxes 2026", false)].performClick()
        compose.waitUntil(20_000) { index("Taxes 2026", true) >= 0 }
        assertTrue(hostProject("Taxes 2026")!!.has("archivedAt"))
        compose.onNodeWithText("Taxes 2026").assertDoesNotExist()
        compose.onNodeWithText("Archived").performClick()
        compose.onNodeWithText("Old invoices").assertExists()
        compose.onAllNodesWithText("Restore")[index("Taxes 2026", true)].performClick()
        compose.waitUntil(20_000) { index("Taxes 2026", false) >= 0 }
        assertEquals(false, hostProject("Taxes 2026")!!.has("archivedAt"))
        assertEquals(id, repository.state.value.projects.first { it.name == "Taxes 2026" }.id)
    }

    @Test
    fun openAProjectChatLoadOlderReturnToMainChatAndDeleteItWithItsQueue() {
        // 110 older messages, so the first history page (100) leaves some to load.
        start { data ->
            val project = data.getJSONArray("projects").getJSONObject(0).put("status", "running")
            val messages = project.getJSONArray("messages").objects()
            project.put("messages", org.json.JSONArray((0 until 110).map { i ->
                JSONObject().put("id", UUID.randomUUID().toString()).put("session_id", garden).put("role", "user").put("text", "old $i").put("createdAt", Instant.parse("2026-01-01T00:00:00Z").plusSeconds(i * 60L).toString())
            } + messages))
        }
        compose.onNodeWithText("Garden plan").performClick()
        await { it.selectedProjectId == garden && it.messages.size == 100 && it.canLoadOlder && it.projects.any { p -> p.status == "running" } }
        compose.onNodeWithText("Running").assertExists()
        assertEquals(1, opened)
        runBlocking { repository.loadOlder() }
        await { it.messages.size == 112 && it.messages.first().text == "old 0" }
        runBlocking { repository.send("water the tomatoes", sessionId = garden) }
        await { it.messages.lastOrNull()?.text == host.desktop.answer("water the tomatoes").first }

        compose.onNodeWithText("Galdaren").performClick()
        await { it.selectedProjectId == null }
        assertEquals(2, opened)

        assertTrue(repository.database.outgoing().any { it.sessionId == garden })
        compose.onAllNodesWithContentDescription("Delete project")[index("Garden plan", false)].performClick()
        compose.onNodeWithText("Delete project?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        await { it.projects.none { p -> p.id == garden } }
        assertEquals(null, hostProject("Garden plan"))
        assertTrue(repository.database.outgoing().none { it.sessionId == garden })
    }
}
