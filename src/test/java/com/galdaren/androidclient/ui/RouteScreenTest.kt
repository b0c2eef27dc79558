package com.galdaren.androidclient.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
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
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Feature screens opened at their route in the app's route table, on a paired ClientRepository
 * whose RPCs its test hooks hand straight to the stand-in desktop host's dispatcher (no relay).
 */
abstract class RouteScreenTest : ScreenTest() {
    /**
     * Created on first use, then shared by every call within the test.
     */
    val desktop by lazy { HostDesktop(File(folder.root, "host-data.json"), File("stubs/host-data.json")) }

    /** A copy of the stand-in host's data. */
    fun data(): JSONObject = synchronized(desktop) { JSONObject(desktop.data.toString()) }

    fun open(route: String, capabilities: Set<String> = emptySet()) {
        val context = RuntimeEnvironment.getApplication()
        val credentials = Credentials("https://localhost:1", "token", desktop.desktopId, "7", "key", ByteArray(32), "Phone")
        // A random database name gives each open its own store. A method the desktop returns null
        // for fails as unknown_method.
        val hooks = ClientRepositoryTestHooks(BridgeStore(context, "screens-${UUID.randomUUID()}.db"), credentials, CoroutineScope(SupervisorJob() + Dispatchers.IO)) { method, payload ->
            desktop.rpc(method, payload) ?: throw IllegalStateException("unknown_method")
        }
        val repository = ClientRepository(context, hooks)
        val preferences = ClientPreferences(context)
        // Marked paired from the start; hostCapabilities comes from the caller and is empty by
        // default.
        val state = mutableStateOf(ClientState(paired = true, hostCapabilities = capabilities))
        // The route is a state the content reads, so the screen opens directly at it.
        compose.setContent { ClientTheme(preferences, context) { GaldarenClientAppContent(repository, preferences, null, {}, state, mutableStateOf(route), mutableStateOf(null), mutableStateListOf()) } }
    }

    // By its click action: a row scrolled to the top of the form lies under the top bar.
    fun click(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Waits for [condition] with no call in flight (the screens ignore their actions while busy). */
    fun settle(condition: () -> Boolean) = compose.waitUntil(TIMEOUT) { condition() && compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }

    /**
     * Matches exact text unless substring is set, and also waits until no busy indicator remains.
     */
    fun waitFor(text: String, substring: Boolean = false) = settle { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
