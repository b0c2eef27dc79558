package com.galdaren.androidclient.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.galdaren.androidclient.MainActivity
import com.galdaren.androidclient.platform.GaldarenApplication
import com.galdaren.standin.StandInHost
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment

/**
 * MainActivity on the app's own repository, paired with one stand-in relay and host for the class.
 * The application (and the repository's HTTPS client) is made when the activity starts, after the
 * stand-in is trusted; subclasses run with @LazyApplication(ON).
 */
abstract class MainActivityStandInTest(private val folder: String) {
    private val standIn = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Started only when started is still null, so later tests in the class reuse the
                // same host and its data file.
                if (started == null) started = StandInHost(Files.createTempDirectory(folder).resolve("host-data.json").toFile()).start().also { it.trustInProcess() }
                // The app's connection ends with its test, so the next test's app is the host's only peer.
                try { base.evaluate() } finally { reset(); runBlocking { repository.disconnect() } }
            }
        }
    }
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Order matters: standIn is the outer rule and evaluates before compose launches the activity,
     * which creates the application and its HTTPS client.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)
    val app get() = RuntimeEnvironment.getApplication()
    val host get() = started!!
    val repository get() = (app as GaldarenApplication).repository

    /** Puts back what a test changed in the shared stand-in or the process, after each test. */
    open fun reset() {}

    /** Pairs the app with the stand-in and waits for the live chat. */
    fun live() {
        runBlocking { repository.pair(host.pairingLink()) }
        // The connection must read live before the composer is looked for; each wait throws once
        // its time runs out.
        compose.waitUntil(30_000) { repository.state.value.connection == "live" }
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("chat-composer-capsule")).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        // One stand-in for the class, started inside the first test.
        private var started: StandInHost? = null

        @AfterClass @JvmStatic fun stop() { started?.stop(); started = null }
    }
}
