/*
 * A base class for settings tests. Before each test it starts a StandInHost backed by a JSON file,
 * pairs a new ClientRepository with it and waits for a live connection. open() sets the Compose
 * content once and afterwards only changes the section state, so the screen stays composed across
 * calls. The helpers wait for running requests to finish before acting, find nodes by text, tap
 * through the semantics click action and read the host's data by dotted path. Links the screen
 * opens are collected in opened instead of being launched.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.androidclient.repository.ClientRepository
import com.galdaren.androidclient.ui.ClientPreferences
import com.galdaren.androidclient.ui.ClientTheme
import com.galdaren.androidclient.ui.ScreenTest
import com.galdaren.standin.StandInHost
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** The Mac-settings screen of a ClientRepository paired (to live) with the in-process stand-in host. */
abstract class StandInSettingsTest : ScreenTest() {

    lateinit var host: StandInHost
    lateinit var repository: ClientRepository
    /**
     * section is Compose state, so each assignment recomposes the screen at the new route; the
     * empty value marks that the content is not set yet.
     */
    private var section by mutableStateOf("")
    /**
     * Each URI passed to the LocalUriHandler given to the screen is appended here in order.
     */
    val opened = mutableListOf<String>()

    @Before fun pair(): Unit = runBlocking {
        host = StandInHost(File(folder.root, "host-data.json")).start().also { it.trustInProcess() }
        repository = ClientRepository(RuntimeEnvironment.getApplication())
        repository.pair(host.pairingLink())
        repository.setForeground(true)
        // Waits up to 20 s for a live connection with known pro access, or setup fails with a
        // timeout. The trailing Unit keeps the runBlocking result Unit, so the method returns void
        // as JUnit requires.
        withTimeout(20_000) { repository.state.first { it.connection == "live" && it.hostHasProAccess != null } }; Unit
    }

    @After fun stop() = host.stop()

    /** Shows settings/[route]; the screen's own navigation moves it on. */
    fun open(route: String) {
        // The content is set only on the first call; later calls just change section.
        if (section.isEmpty()) {
            val app = RuntimeEnvironment.getApplication()
            val uris = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
            compose.setContent {
                ClientTheme(ClientPreferences(app), app) {
                    // The navigation callback strips "settings/", so route compares against values
                    // like "email/mail-work".
                    CompositionLocalProvider(LocalUriHandler provides uris) { ServerSettingsScreen(repository, section, { section = it.removePrefix("settings/") }, {}) }
                }
            }
        }
        section = route
        compose.waitForIdle()
    }

    val route get() = section

    /** The stand-in's stored value at a dotted path, e.g. "mac_settings.general.app_language" ("x.1.y" indexes a list). */
    fun stored(path: String): Any? = path.split('.').fold(host.data() as Any?) { node, key ->
        when (node) { is JSONObject -> node.opt(key); is org.json.JSONArray -> node.opt(key.toInt()); else -> null }
    }

    /**
     * Polls the check for up to 30 s, then fails the test.
     */
    fun until(check: () -> Boolean) = compose.waitUntil(30_000, check)
    /** Waits until no request runs (no progress bar shows), as a tap while one runs is dropped. */
    fun settled() = until { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits until there are at least index + 1 matches before taking one; for example, index 1
     * needs two matching nodes.
     */
    fun node(matcher: SemanticsMatcher, index: Int = 0) = run {
        settled()
        until { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        compose.onAllNodes(matcher)[index]
    }
    // Taps go through the click action: the page scrolls under its top bar, where a touch would land on the bar.
    private fun SemanticsNodeInteraction.tap() { assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }
    fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Only nodes that both show the text and have a click action match. tap asserts the node is
     * enabled, so clicking a disabled button fails the test.
     */
    fun click(text: String, index: Int = 0) = node(hasText(text) and hasClickAction(), index).tap()
    /** The switch on the row of the [index]th text [title]: the first one reaching below the text's top (unclipped positions). */
    fun switchOf(title: String, index: Int = 0): SemanticsNodeInteraction {
        // The title's top is compared with the switches' unclipped positions, so rows scrolled
        // under the top bar still work.
        val top = node(hasText(title), index).fetchSemanticsNode().positionInRoot.y
        val switches = compose.onAllNodes(isToggleable())
        // For example, with the title's top at y 400, a switch at y 380 and 30 high reaches 410,
        // which is past 400, so it is picked; switches that end above the title are skipped.
        return switches[switches.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y + it.size.height > top }]
    }
    fun toggle(title: String, index: Int = 0) = switchOf(title, index).tap()
    /**
     * performTextReplacement replaces the field's whole text. hasText also covers a field's label,
     * so the field is found by its label.
     */
    fun type(label: String, value: String, index: Int = 0) { node(hasSetTextAction() and hasText(label), index).performTextReplacement(value) }
    /**
     * Waits for requests first, then taps the top bar's Back button through its content
     * description.
     */
    fun back() { settled(); compose.onNodeWithContentDescription("Back").tap() }
    /**
     * The value at path must be a JSON array, or the cast fails.
     */
    fun count(path: String) = (stored(path) as org.json.JSONArray).length()
    /** Opens a choice row and picks an option. */
    fun choose(title: String, option: String, index: Int = 0) { click(title, index); click(option) }
}
