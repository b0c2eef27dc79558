package com.galdaren.androidclient.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.standin.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryScreenTest : RouteScreenTest() {
    private fun memory() = data().getJSONObject("memory")
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text))
    /**
     * Switches the screen to another document by replacing the text of the field that currently
     * shows that label with the target name.
     */
    private fun target(name: String) = field("ios.memory.1cf1a4a99a").performTextReplacement(name)
    // The n-th of the cards' buttons with this label, pressed by its click action.
    private fun press(label: String, n: Int = 0) = compose.onAllNodesWithText(label)[n].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun confirm() = compose.onNodeWithText("Confirm").performClick()
    /**
     * Throws NoSuchElementException when no document has that target, which fails the test.
     */
    private fun document(target: String) = memory().getJSONArray("documents").objects().first { it.getString("target") == target }
    private fun items(target: String) = document(target).getJSONArray("items").objects().map { it.getString("content") }
    private fun section(label: String) { click("Section"); compose.onNodeWithText(label).performClick() }

    @Test
    fun memoryEditsTheItemsOfTheTypedDocumentAndTheShortSummaryAndRestoresDeletesAndForgets() {
        open("memory")
        waitFor("1. Grows tomatoes on the balcony")
        press("Edit")
        compose.onNode(hasSetTextAction() and hasText("Grows tomatoes on the balcony")).performTextReplacement("Grows tomatoes and peas")
        compose.onNodeWithText("common.save").performClick()
        waitFor("1. Grows tomatoes and peas")
        press("Prepend"); waitFor("3. Prefers short answers")
        // Traced: after the prepend the items are blank, Grows, Prefers; Append adds a blank
        // fourth row; Insert after on the second card puts a blank after Grows, giving five rows;
        // deleting the fifth removes the trailing blank, as the assert below confirms.
        press("Append", 1); waitFor("4. ")
        press("Insert after", 1); waitFor("5. ")
        // settle waits on the host's item count rather than the screen, so the assert reads the
        // stored list.
        press("Delete", 4); confirm(); settle { items("user_memory").size == 4 }
        assertEquals(listOf("", "Grows tomatoes and peas", "", "Prefers short answers"), items("user_memory"))
        target("short_summary")
        field("Talked about the garden plan.").performTextReplacement("Planned the raised beds.")
        click("app.save")
        settle { memory().getJSONArray("documents").objects().any { it.optString("content") == "Planned the raised beds." } }
        // The assert expects the save action disabled again once the new summary is stored.
        compose.onNodeWithText("app.save").assertIsNotEnabled()
        target("organization"); waitFor("2. Works at the bakery")
        // Deleting through the second Delete button leaves only the first organization item.
        press("Delete", 1); confirm(); settle { items("organization") == listOf("Old address: Elm Street 4") }
        // Forget empties the whole document, not just one item.
        click("Forget"); settle { items("organization").isEmpty() }
        target("rejected_memory"); waitFor("1. Owns a sailing boat")
        // Restore on the rejected item is checked by its arrival among the user_memory items.
        click("Restore"); settle { "Owns a sailing boat" in items("user_memory") }
    }

    @Test
    fun timelineRestoresARevisionSwitchesAndEditsTemporaryItemsAndRebuildsAfterTwoConfirmationsShowingItsProgress() {
        open("memory")
        waitFor("1. Grows tomatoes on the balcony")
        target("timeline"); waitFor("1. Trip to Lyon: Back on Friday")
        // The second toggle turns off the first temporary item in the host; the first toggle is
        // clicked afterwards, and the test then waits for revision text.
        compose.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        settle { !memory().getJSONArray("temporary").getJSONObject(0).getBoolean("enabled") }
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor("February: ordered seeds", substring = true)
        // Restoring the shown revision is checked through the host's timeline_version reaching 5.
        click("Restore"); settle { memory().getJSONObject("timeline").getInt("timeline_version") == 5 }
        // A new item opens in the editor, which refuses a blank title and summary.
        click("+ Add item"); waitFor("ios.temporary_information.7648c4e9ab")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field("Title").performTextReplacement("Dentist")
        field("Summary").performTextReplacement("Tuesday at nine")
        // Its Kind offers the host's kinds.
        click("Kind"); compose.onNodeWithText("Trip").performClick()
        click("Save"); waitFor("Dentist: Tuesday at nine", substring = true)
        // The menu label Trip is stored as the kind trip on the newest temporary item.
        assertEquals("trip", memory().getJSONArray("temporary").objects().last().getString("kind"))
        press("Delete", 2); confirm()
        // Deleting through the third Delete button leaves a single temporary item in the host.
        settle { memory().getJSONArray("temporary").length() == 1 }
        field("ui.ui.memory_view.events").performTextReplacement("30")
        click("ui.ui.memory_view.backfill"); waitFor("ui.ui.memory_view.backfill_confirm_title")
        // The backfill takes two confirmations, a first dialog and then a final one, before the
        // rebuild starts.
        confirm(); waitFor("ui.ui.memory_view.rebuild_final_title")
        confirm()
        // The rebuild's progress shows; paused, the screen's polling no longer moves it on.
        waitFor("running"); click("Pause"); waitFor("paused")
        click("Resume")
        // Only the screen's polling moves the rebuild on, a day per poll.
        settle { memory().getJSONObject("timeline_rebuild").optJSONObject("progress")?.optString("state") == "completed" }
        waitFor("completed")
        // After the rebuild, the first timeline item carries no revision_id.
        assertFalse(document("timeline").getJSONArray("items").getJSONObject(0).has("revision_id"))
    }

    @Test
    fun sectionsShowTheOverviewCompactTheSummaryAndEditATimelinePeriod() {
        open("memory")
        waitFor("1. Grows tomatoes on the balcony")
        compose.onNodeWithText("Sections").performClick()
        // The overview shows each document's size against its limit and what is over it.
        waitFor("attention"); waitFor("45 / 40"); waitFor("Over its limit by 5 characters")
        section("ios.recent_chat_notes.1b56a20bb0")
        field("Talked about the garden plan.").performTextReplacement("Planned the raised beds. Ordered compost.")
        click("Save"); settle { document("short_summary").getString("content") == "Planned the raised beds. Ordered compost." }
        // Compact is expected to cut the summary just saved down to its first sentence.
        click("Compact"); settle { document("short_summary").getString("content") == "Planned the raised beds." }
        field("Planned the raised beds.").assertExists()
        section("ui.ui.memory_view.timeline_title")
        waitFor("Sowed tomatoes indoors."); press("Edit", 1)
        field("Sowed tomatoes indoors.").performTextReplacement("Sowed tomatoes and peppers indoors.")
        compose.onNodeWithText("common.save").performClick()
        waitFor("Sowed tomatoes and peppers indoors.")
        // The edited period is the second presentation entry, and its revision reads 2 after the
        // edit.
        assertEquals(2, memory().getJSONObject("timeline").getJSONObject("presentation").getJSONArray("entries").getJSONObject(1).getInt("revision"))
    }
}
