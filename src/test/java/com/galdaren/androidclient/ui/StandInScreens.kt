package com.galdaren.androidclient.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.Credentials
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientRepository
import com.galdaren.androidclient.repository.ClientRepositoryTestHooks
import com.galdaren.standin.HostDesktop
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Feature screens against the stand-in desktop host: a paired ClientRepository whose RPCs go
 * through its test hooks straight to the stand-in's dispatcher (no relay), and the app's route
 * table opened at a given route.
 */
class StandInScreens {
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
    val compose: ComposeContentTestRule = createComposeRule()
    val rules: RuleChain = RuleChain.outerRule(folder).around(hostActivity).around(compose)
    val desktop by lazy { HostDesktop(File(folder.root, "host-data.json"), File("stubs/host-data.json")) }

    /** Opens [route] in the app's route table, paired with the stand-in and with [capabilities]. */
    fun open(route: String, capabilities: Set<String> = emptySet()) {
        val context = RuntimeEnvironment.getApplication()
        val credentials = Credentials("https://localhost:1", "token", desktop.desktopId, "7", "key", ByteArray(32), "Phone")
        val hooks = ClientRepositoryTestHooks(BridgeStore(context, "screens-${UUID.randomUUID()}.db"), credentials, CoroutineScope(SupervisorJob() + Dispatchers.IO)) { method, payload ->
            desktop.rpc(method, payload) ?: throw IllegalStateException("unknown_method")
        }
        val repository = ClientRepository(context, hooks)
        val state = mutableStateOf(ClientState(paired = true, hostCapabilities = capabilities))
        val preferences = ClientPreferences(context)
        compose.setContent { ClientTheme(preferences, context) { GaldarenClientAppContent(repository, preferences, null, {}, state, mutableStateOf(route), mutableStateOf(null), mutableStateListOf()) } }
    }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
