package com.galdaren.androidclient.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.standin.objects
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageScreensTest : RouteScreenTest() {

    // The options open in a popup, the last root.
    private fun choose(row: String, option: String) {
        // The row opens a popup window, which adds a second semantics root.
        click(row)
        // Waiting for more than one root keeps the option lookup from running before the popup
        // exists.
        settle { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size > 1 }
        // The last match is taken because the row may also show the option's text behind the
        // popup.
        compose.onAllNodesWithText(option).onLast().performClick()
    }
    // NaN (never less) while the rows are reloading.
    private fun top(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().firstOrNull()?.positionInRoot?.y ?: Float.NaN

    @Test
    fun databaseListsTablesOpensOneAndSearchesSortsAndPagesItsRows() {
        // In the database route, clicking a table name opens its rows.
        open("database")
        waitFor("Books the user wants to read")
        click("reading_list")
        waitFor("title: The Overstory", substring = true)
        choose("Sort by", "Title")
        // Any comparison with NaN is false, so settle keeps polling until both rows are laid out
        // after the reload.
        settle { top("A Pattern Language") < top("The Overstory") }
        click("Descending")
        // Descending sort reverses the two rows' order.
        settle { top("The Overstory") < top("A Pattern Language") }
        // The next page is empty, so all seeded rows of this table fit on the first page.
        click("Next")
        waitFor("This table has no rows.")
        click("Previous")
        waitFor("A Pattern Language", substring = true)
        // Replacing the text alone does not search: the IME action submits it.
        compose.onNode(hasSetTextAction() and hasText("Search rows")).apply { performTextReplacement("sweet"); performImeAction() }
        waitFor("title: Braiding Sweetgrass", substring = true)
        // The search narrows the rows, so a row without the term is gone.
        compose.onNodeWithText("The Overstory", substring = true).assertDoesNotExist()
        compose.onNode(hasSetTextAction() and hasText("Search rows")).apply { performTextReplacement("no such book"); performImeAction() }
        // A search with no match shows the same empty-table message as an empty page.
        waitFor("This table has no rows.")
    }

    @Test
    fun filesShowsFolderStatsDeletesTheSelectionAfterTheConfirmAndFilters() {
        open("files")
        // Stats are matched as one text with a line break, so the primary output path and the file
        // count must be in a single node.
        waitFor("Primary output /Users/standin/Galdaren/Output\nFiles 5", substring = true)
        click("tomato.png")
        click("session.tmp")
        // Deleting the selection asks for confirmation first, which the next two lines check and
        // accept.
        click("Delete Selected")
        compose.onNodeWithText("Delete files?").assertExists()
        compose.onNodeWithText("Confirm").performClick()
        waitFor("0 already missing")
        // Three of the five seeded files remain in the host data after the two selected files are
        // deleted.
        assertEquals(listOf("file-1", "file-3", "file-5"), data().getJSONObject("files").getJSONArray("items").objects().map { it.getString("id") })
        // The deleted file is no longer listed.
        compose.onNodeWithText("tomato.png").assertDoesNotExist()
        choose("Status", "Missing")
        // The Missing filter leaves one row for one file and none for the other, so filtering is
        // done per status.
        settle { listOf("invoice-0112.pdf", "garden-plan.pdf").map { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().size } == listOf(1, 0) }
        choose("Status", "Duplicate")
        // No seeded file is a duplicate, so that filter shows the empty message.
        waitFor("No managed files match the selected filters.")
    }

    @Test
    fun filesDeletesAWholeCategoryAndShowsTheReportsSummaryAndErrors() {
        open("files")
        waitFor("invoice-0112.pdf")
        // Choosing a category enables deleting that whole category.
        choose("Category", "Email_attachments")
        click("Delete category")
        compose.onNodeWithText("Confirm").performClick()
        // The file not found on disk counts as already missing, not as deleted.
        waitFor("Deleted 0 files"); waitFor("1 already missing")
        waitFor("Mail/invoice-0112.pdf: not found on disk")
        // The category's one file leaves the host data even though it was counted as already
        // missing.
        assertEquals(listOf("file-1", "file-2", "file-4", "file-5"), data().getJSONObject("files").getJSONArray("items").objects().map { it.getString("id") })
    }
}
