package com.galdaren.androidclient.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserTerminalScreenTest {
    private val screens = StandInScreens()
    @get:Rule val rules = screens.rules
    private val compose get() = screens.compose

    @Test
    fun browserOpensATrimmedUrlInTheSelectedTabShowsItsPageAndScreenshotAndSwitchesTabs() {
        screens.open("browser")
        screens.waitFor("about:blank")
        compose.onNodeWithContentDescription("Screenshot").assertExists()
        val url = compose.onNode(hasSetTextAction() and hasText("URL"))
        url.performTextReplacement("   ")
        compose.onNodeWithText("Open").assertIsNotEnabled()
        url.performTextReplacement(" https://tomatoes.example/guide ")
        compose.onNodeWithText("Open").performClick()
        screens.waitFor("tomatoes.example")
        compose.onNodeWithText("loaded").assertExists()
        assertEquals("https://tomatoes.example/guide", screens.desktop.data.getJSONObject("browser").getJSONArray("tabs").getJSONObject(0).getString("url"))
        compose.onNodeWithText("Tab").performClick()
        compose.onNodeWithText("Garden notes").performClick()
        screens.waitFor("https://garden.example/notes")
    }

    @Test
    fun terminalListsSessionsReadsOneSendsInputAndInterruptsIt() {
        screens.open("menu", setOf("terminal"))
        compose.onNodeWithText("Terminal").performScrollTo().performClick()
        screens.waitFor("ls -la")
        compose.onNodeWithText("cat").performClick()
        screens.waitFor("first line", substring = true)
        compose.onNode(hasSetTextAction() and hasText("stdin")).performTextReplacement("hello stand-in")
        compose.onNodeWithText("Send").performClick()
        screens.waitFor("first line\nhello stand-in", substring = true)
        compose.onNodeWithText("Normal Stop").performClick()
        screens.waitFor("130")
        compose.onNodeWithText("Finished").assertExists()
        compose.onNodeWithText("Send").assertIsNotEnabled()
    }
}
