/*
 * Drives the browser and terminal route screens on Robolectric through Compose semantics and
 * checks them against the desktop-side JSON from the RouteScreenTest base class. The browser test
 * rejects a blank URL and stores a padded one trimmed as the first tab's url. It then switches
 * tabs, deletes the selected tab through desktop.edit and refreshes. The terminal test opens a
 * session from the menu, appends stdin to its output and stops it.
 */
package com.galdaren.androidclient.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserTerminalScreenTest : RouteScreenTest() {

    @Test
    fun browserOpensATrimmedUrlInTheSelectedTabShowsItsPageAndScreenshotAndSwitchesTabs() {
        open("browser")
        waitFor("about:blank")
        // Waits until a Screenshot node exists, so the first tab has rendered before the URL field
        // is touched.
        settle { compose.onAllNodesWithContentDescription("Screenshot").fetchSemanticsNodes().isNotEmpty() }
        val url = compose.onNode(hasSetTextAction() and hasText("URL"))
        // Spaces alone count as no URL, so Open stays disabled.
        url.performTextReplacement("   ")
        compose.onNodeWithText("Open").assertIsNotEnabled()
        url.performTextReplacement(" https://tomatoes.example/guide ")
        compose.onNodeWithText("Open").performClick()
        waitFor("tomatoes.example")
        compose.onNodeWithText("loaded").assertExists()
        // The first tab's stored url has lost the spaces around the typed text.
        assertEquals("https://tomatoes.example/guide", data().getJSONObject("browser").getJSONArray("tabs").getJSONObject(0).getString("url"))
        compose.onNodeWithText("Tab").performClick()
        compose.onNodeWithText("Garden notes").performClick()
        waitFor("https://garden.example/notes")
        // The selected tab is closed on the desktop: its form stays, with no "No tab selected" beside it.
        desktop.edit { it.getJSONObject("browser").getJSONArray("tabs").remove(1) }
        // Refresh pulls the edited desktop state, and only then does the removed tab leave the
        // screen.
        compose.onNodeWithContentDescription("Refresh").performClick()
        // Once the removed tab's address is gone, the form is still shown and no empty-selection
        // message replaces it.
        settle { compose.onAllNodesWithText("https://garden.example/notes").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("No tab selected").assertDoesNotExist()
        compose.onNodeWithText("Open").assertExists()
    }

    @Test
    fun terminalListsSessionsReadsOneSendsInputAndInterruptsIt() {
        open("menu", setOf("terminal"))
        // Scrolls before clicking, because the Terminal entry may lie below the visible part of
        // the menu.
        compose.onNodeWithText("Terminal").performScrollTo().performClick()
        waitFor("ls -la")
        compose.onNodeWithText("cat").performClick()
        waitFor("first line", substring = true)
        compose.onNode(hasSetTextAction() and hasText("stdin")).performTextReplacement("hello stand-in")
        compose.onNodeWithText("Send").performClick()
        // Output keeps the earlier line, and the sent text follows it after a newline.
        waitFor("first line\nhello stand-in", substring = true)
        compose.onNodeWithText("Normal Stop").performClick()
        // After Normal Stop the session shows 130 and Finished, and Send is disabled.
        waitFor("130")
        compose.onNodeWithText("Finished").assertExists()
        compose.onNodeWithText("Send").assertIsNotEnabled()
    }
}
