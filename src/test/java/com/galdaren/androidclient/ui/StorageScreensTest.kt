package com.galdaren.androidclient.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.standin.objects
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageScreensTest {
    private val screens = StandInScreens()
    @get:Rule val rules = screens.rules
    private val compose get() = screens.compose

    // By its click action: a row scrolled to the top of the form lies under the top bar.
    private fun click(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    // The options open in a popup, the last root.
    private fun choose(row: String, option: String) {
        click(row)
        compose.waitUntil(5_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText(option).onLast().performClick()
    }
    private fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().positionInRoot.y

    @Test
    fun databaseListsTablesOpensOneAndSearchesSortsAndPagesItsRows() {
        screens.open("database")
        screens.waitFor("Books the user wants to read")
        click("reading_list")
        screens.waitFor("title: The Overstory", substring = true)
        choose("Sort by", "Title")
        compose.waitUntil(5_000) { top("A Pattern Language") < top("The Overstory") }
        click("Descending")
        compose.waitUntil(5_000) { top("The Overstory") < top("A Pattern Language") }
        click("Next")
        screens.waitFor("This table has no rows.")
        click("Previous")
        screens.waitFor("A Pattern Language", substring = true)
        compose.onNode(hasSetTextAction() and hasText("Search rows")).apply { performTextReplacement("sweet"); performImeAction() }
        screens.waitFor("title: Braiding Sweetgrass", substring = true)
        compose.onNodeWithText("The Overstory", substring = true).assertDoesNotExist()
        compose.onNode(hasSetTextAction() and hasText("Search rows")).apply { performTextReplacement("no such book"); performImeAction() }
        screens.waitFor("This table has no rows.")
    }

    @Test
    fun filesShowsFolderStatsDeletesTheSelectionAfterTheConfirmAndFilters() {
        screens.open("files")
        screens.waitFor("Primary output /Users/standin/Galdaren/Output\nFiles 4", substring = true)
        click("tomato.png")
        click("session.tmp")
        click("Delete Selected")
        compose.onNodeWithText("Delete files?").assertExists()
        compose.onNodeWithText("Confirm").performClick()
        screens.waitFor("0 already missing")
        assertEquals(listOf("file-1", "file-3"), screens.desktop.data.getJSONObject("files").getJSONArray("items").objects().map { it.getString("id") })
        compose.onNodeWithText("tomato.png").assertDoesNotExist()
        choose("Status", "Missing")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("garden-plan.pdf")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("invoice-0112.pdf").assertExists()
        choose("Status", "Duplicate")
        screens.waitFor("No managed files match the selected filters.")
    }
}
