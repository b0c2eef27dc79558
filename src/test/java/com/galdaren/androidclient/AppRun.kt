/*
 * Drives the whole app once under Robolectric. A StandInHost is started from a JSON data file and
 * trusted before MainActivity launches, and a single test then pairs, browses menus and settings,
 * changes app preferences and disconnects. Helpers wait for the UI to settle, poll the repository
 * state with a timeout, save one PNG screenshot per step, press back through the activity's
 * dispatcher and find a switch by its row title. Assertions read the composed UI as well as the
 * repository state and ClientPreferences, so each step checks stored values along with what is
 * shown.
 */
package com.galdaren.androidclient

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.androidclient.platform.GaldarenApplication
import com.galdaren.androidclient.ui.CLIENT_LANGUAGES
import com.galdaren.androidclient.ui.ClientPreferences
import com.galdaren.standin.StandInHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/**
 * The app's start as its host does it: Robolectric launches MainActivity through the manifest and
 * GaldarenApplication, beside the stand-in relay and desktop host (stubs/). Screenshots of each
 * step are left in target/app-run/. README: `mvn -B test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The application (and the repository's HTTPS client) is made when the activity starts, after the stand-in is trusted.
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class AppRun {
    /**
     * Starts the host before the wrapped statement and stops it in finally, so it stops even when
     * the test fails.
     */
    private val standIn = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                host = StandInHost(File("target/standin/app-run-data.json")).start().also { it.trustInProcess() }
                try { base.evaluate() } finally { host.stop() }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * standIn is the outer rule, so the host is up before the activity launches and stops only
     * after the activity rule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)
    /**
     * Assigned inside the standIn rule; as a lateinit, reading it before that rule runs throws.
     */
    private lateinit var host: StandInHost

    /**
     * A getter, so the application is read only once the activity exists.
     */
    private val repository get() = (compose.activity.application as GaldarenApplication).repository

    /**
     * Waits for idle first so the capture shows a settled frame. The file target/app-run/name.png
     * is overwritten on each run, and PNG is lossless, so the quality value 100 has no effect.
     */
    private fun shot(name: String) {
        compose.waitForIdle()
        val folder = File("target/app-run").apply { mkdirs() }
        File(folder, "$name.png").outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Polls condition for up to 30 seconds; waitUntil fails the test if it never holds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { condition() }

    @Test
    fun startsOnPairingPairsWithTheStandInLinkAndWorksTheShell() {
        shot("1-pairing")
        // No permission has been requested before pairing.
        assertNull(shadowOf(compose.activity).lastRequestedPermission)
        // The prefix is right but the fragment is not a bundle, so connecting must set an error
        // rather than a live connection.
        compose.onNodeWithTag("pairing-code").performTextReplacement("galdaren://pair/v2#not-a-bundle")
        compose.onNodeWithText("shared.common.connect").performClick()
        waitFor { repository.state.value.error != null }
        shot("2-malformed")
        // The link comes from the running host, so pairing always targets the host this test
        // started.
        val link = host.pairingLink()
        println("Pairing link: $link")
        compose.onNodeWithTag("pairing-code").performTextReplacement(link)
        compose.onNodeWithText("shared.common.connect").performClick()
        waitFor { repository.state.value.connection == "live" }
        assertEquals(true, repository.state.value.paired)
        // Paired, the app asks for notifications.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        shot("3-live")
        // The chat header's speaker button shows only once App settings turn it on.
        compose.onNodeWithTag("chat-read-toggle").assertDoesNotExist()

        // The menu lists the features and Mac settings that the host's capabilities allow.
        compose.onNodeWithTag("chat-menu").performClick()
        compose.onNodeWithText("Terminal").assertExists()
        shot("4-menu")
        // Opening Usage replaces the menu, so Terminal is gone until back returns to it.
        compose.onNodeWithText("Usage").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Terminal").assertDoesNotExist()
        back()
        compose.onNodeWithText("Terminal").assertExists()
        // The stand-in answers unpaid, so a feature that needs pro access shows the notice.
        waitFor { repository.state.value.hostHasProAccess != null }
        assertEquals(false, repository.state.value.hostHasProAccess)
        compose.onNodeWithText("ios.personal_assistant.4249e32d21").performScrollTo().performClick()
        compose.onNodeWithText("Pro access required").assertExists()
        shot("5-pro-access")
        back()
        compose.onNodeWithText("ios.mac_settings.76f8e694a9").performClick()
        compose.onNodeWithText("settings.settings_view.general.3b770dce1e").performClick()
        compose.waitForIdle()
        shot("6-settings-general")
        back()
        compose.onNodeWithText("settings.settings_view.backup.2e4ffb60e3").assertExists()
        // A settings page's permissions keep the capabilities the menu shows.
        compose.onNodeWithText("settings.settings_view.notes.72bea30c91").assertExists()

        // App settings keep appearance, language, large text, the speaker option and the dictation language.
        val speakerBefore = ClientPreferences(compose.activity).showSpeakerOption
        compose.onNodeWithContentDescription("ios.app_settings.d69225a7d4").performClick()
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText(CLIENT_LANGUAGES[1].label).performScrollTo().performClick()
        switch("shared.settings.large_text.title")
        switch("shared.settings.show_speaker_button.title")
        compose.onNodeWithText("ios.dictation_language.6c64cfb6c0").performScrollTo().performClick()
        // The popup filter picks the Deutsch entry in the open dropdown rather than any other node
        // with that text.
        compose.onNode(hasText("Deutsch") and hasAnyAncestor(isPopup())).performClick()
        shot("7-app-settings")
        val preferences = ClientPreferences(compose.activity)
        assertEquals(3, preferences.appearanceMode)
        assertEquals(CLIENT_LANGUAGES[1].code, preferences.clientLanguage.raw)
        assertTrue(preferences.largeText)
        assertEquals(!speakerBefore, preferences.showSpeakerOption)
        assertEquals("de", preferences.dictationLanguage)
        // The chat header now shows the speaker button; then back to App settings.
        back(); back()
        compose.onNodeWithTag("chat-read-toggle").assertExists()
        compose.onNodeWithTag("chat-menu").performClick()
        compose.onNodeWithContentDescription("ios.app_settings.d69225a7d4").performClick()

        // Disconnect returns to pairing.
        compose.onNodeWithTag("disconnect-phone").performScrollTo().performClick()
        compose.onNodeWithText("Confirm").performClick()
        waitFor { !repository.state.value.paired }
        compose.onNodeWithTag("pairing-code").assertExists()
        shot("8-disconnected")
    }

    /** The switch on the row of [title]: the first one reaching below the title's top. */
    private fun switch(title: String) {
        // The title is scrolled into view first so its y position is measured on screen.
        val top = compose.onNodeWithText(title).performScrollTo().fetchSemanticsNode().positionInRoot.y
        val switches = compose.onAllNodes(isToggleable())
        // Takes the first toggleable in node order whose bottom edge lies below the title's top.
        // For a title at y 400, a switch spanning 380 to 420 qualifies and one ending at 350 does
        // not.
        switches[switches.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y + it.size.height > top }].performClick()
    }

    private fun back() {
        // The dispatcher is called on the UI thread, and waitForIdle lets the resulting navigation
        // finish before the next step.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
}
