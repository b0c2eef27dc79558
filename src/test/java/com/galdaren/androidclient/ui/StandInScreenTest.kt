package com.galdaren.androidclient.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientRepository
import com.galdaren.standin.StandInHost
import com.galdaren.standin.objects
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Long enough for a lost RPC reply to come back through the client's 10-second resend, twice, on a busy machine. */
const val TIMEOUT = 45_000L

/** Makes the stand-in host's data paid (it answers unpaid): an active subscription in both snapshots and the account's plan. */
fun paid(data: JSONObject) {
    // One subscription snapshot is reused for both places, so the capabilities reply and the
    // account agree on being active and able to submit messages.
    val active = JSONObject("""{"schema_version":1,"scope":"conversation_user_input","state":"active","can_submit_user_message":true,"channel":"direct","authority":"stripe","freshness":"current","reason_code":null}""")
    // Replaces the subscription in the stored reply to the capabilities call, so the next such
    // call reports the paid state.
    data.getJSONObject("rpc").getJSONObject("projects.capabilities.get").put("subscription", active)
    // The account gets a plan code and a copy of the snapshot made through toString. That copy
    // gains paid_through and auto_renew false, while the capabilities snapshot stays without them.
    data.getJSONObject("mac_settings").getJSONObject("account").put("plan_code", "pro_monthly").put("status_text", "Signed in")
        .put("subscription", JSONObject(active.toString()).put("paid_through", "2030-01-31T00:00:00Z").put("auto_renew", false))
}

/** Compose content on a test host activity, with a folder for the host's data. */
abstract class ScreenTest {
    /**
     * Outermost in the chain, so the folder exists before the host is started in a test and is
     * removed only after the Compose rule has finished.
     */
    val folder = TemporaryFolder()
    // No manifest merger adds ui-test-manifest's host activity, so it is registered here.
    private val hostActivity = TestRule { base, _ ->
        object : Statement() {
            // The activity is registered before base.evaluate, because the inner Compose rule
            // launches that activity as soon as it runs.
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }
    /**
     * Innermost rule, so it starts after the activity is registered and ends before the folder
     * goes.
     */
    val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(folder).around(hostActivity).around(compose)
}

/** Screens on the real ClientRepository, paired with a stand-in host whose data a test may change first. */
abstract class StandInScreenTest : ScreenTest() {
    /**
     * Both are set by start, so stop fails with an uninitialised-property error in a test that
     * never called start.
     */
    lateinit var host: StandInHost
    lateinit var repository: ClientRepository

    /**
     * ready adds a test's own condition to the live-connection wait, and screen receives each new
     * ClientState the repository emits.
     */
    fun start(seed: (JSONObject) -> Unit = {}, ready: (ClientState) -> Boolean = { true }, screen: @Composable (ClientState) -> Unit) {
        host = StandInHost(File(folder.root, "host-data.json")).start().also { it.trustInProcess() }
        // The seed runs before pairing, so the client's first answers already carry the edited
        // data.
        host.desktop.edit(seed)
        repository = ClientRepository(RuntimeEnvironment.getApplication())
        // runBlocking makes pairing finish before the foreground switch and the wait below.
        runBlocking { repository.pair(host.pairingLink()) }
        repository.setForeground(true)
        // hostHasProAccess being non-null shows the subscription check has been answered. With the
        // default ready of true, only the live connection and that answer are awaited.
        await { it.connection == "live" && it.hostHasProAccess != null && ready(it) }
        // Content is set only after the wait, so the screen's first composition already has a live
        // state.
        compose.setContent {
            ClientTheme(ClientPreferences(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication()) {
                // Collecting the repository's StateFlow recomposes the screen on every state
                // change, so the tests watch the UI follow the host.
                val state by repository.state.collectAsState()
                screen(state)
            }
        }
    }
    /**
     * The repository disconnects before the host stops, so the client does not keep calling a host
     * that is gone.
     */
    @After fun stop() { runBlocking { repository.disconnect() }; host.stop() }

    /**
     * Polls the repository's state rather than the UI, and fails after TIMEOUT milliseconds.
     */
    fun await(condition: (ClientState) -> Boolean) = compose.waitUntil(TIMEOUT) { condition(repository.state.value) }
}

/** Routes of FeatureScreen on the stand-in host, with the routes they ask to open. */
abstract class FeatureScreenTest : StandInScreenTest() {
    /**
     * Collects each route FeatureScreen passes to its navigate callback, in order, for assertions.
     */
    val navigated = mutableListOf<String>()
    // Opened once the start-up project calls are answered, so the screen's first call is not in their burst.
    fun open(route: String, seed: (JSONObject) -> Unit = {}) = start(seed, { it.projects.isNotEmpty() }) { state -> FeatureScreen(repository, state, route, {}) { navigated += it } }
    /**
     * Reads the scheduled tasks straight from the host's data, not through the client.
     */
    fun tasks() = host.data().getJSONArray("scheduled_tasks").objects()
    // Waits for the text with no call in flight (the screens disable their actions while busy).
    fun waitFor(text: String) = compose.waitUntil(TIMEOUT) {
        // Both halves must hold in the same poll: the text is present and no indeterminate
        // progress indicator is on screen.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() && compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }
}
