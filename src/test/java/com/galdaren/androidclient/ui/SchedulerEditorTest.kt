/*
 * Creates one scheduled task of each kind through the editor on the scheduler route and reads each
 * back from the host. create opens the editor from the app bar, types a title, picks the kind from
 * the Schedule menu when one is given, and types a prompt. It then runs the kind's own step,
 * saves, and waits until the host lists the task. The time and date fields open platform dialogs,
 * which Robolectric's ShadowDialog returns so the test can set and confirm them. The final asserts
 * check each stored schedule field and schedule_kind.
 */
package com.galdaren.androidclient.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The scheduled task editor through FeatureScreen, against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class SchedulerEditorTest : FeatureScreenTest() {
    @Test
    fun schedulerCreatesEachKindWithTheEditorsChecksAndPickers() {
        open("scheduler", ::paid)
        waitFor("Morning digest")
        // A local helper; each call ends only once the host lists the new title, or it fails on
        // TIMEOUT.
        fun create(title: String, kind: String?, fill: () -> Unit) {
            // The add action is the refresh action's unlabelled neighbour.
            compose.onNode(hasClickAction() and hasAnySibling(hasContentDescription("Refresh")) and !hasContentDescription("Back")).performClick()
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput(title)
            // null keeps the editor's default kind, which the last assert shows is stored as
            // interval.
            kind?.let { compose.onNodeWithText("Schedule").performClick(); compose.onNodeWithText(it).performClick() }
            compose.onNode(hasSetTextAction() and hasText("Prompt")).performScrollTo().performTextInput("Do $title")
            fill()
            // Save must be enabled here, so fill has to leave valid input.
            compose.onNodeWithText("Save").performScrollTo().assertIsEnabled().performClick()
            compose.waitUntil(TIMEOUT) { tasks().any { it.getString("title") == title } }
        }
        create("Every 90", null) {
            val interval = compose.onNode(hasSetTextAction() and hasText("Interval (minutes)"))
            // Save stays disabled for 0, for 10081 and for an empty interval.
            listOf("0", "10081", "").forEach { interval.performTextReplacement(it); compose.onNodeWithText("Save").assertIsNotEnabled() }
            interval.performTextReplacement("90")
        }
        create("Each day", "Daily") {
            compose.onNodeWithText("Time").performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(6, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            compose.onNodeWithText("06:05").assertExists()
        }
        // Sunday's switch comes first, so this one turns Monday off.
        // (Scrolled to the top it lies under the app bar, so it is clicked by its action, not a touch.)
        create("Each week", "Weekly") { compose.onAllNodes(isToggleable())[1].performScrollTo().performSemanticsAction(SemanticsActions.OnClick) }
        create("One time", "Once") {
            compose.onNodeWithText("Date and time").performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 2, 4); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            // Lets the time dialog that follows the accepted date open, so it is the latest
            // dialog.
            compose.waitForIdle()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(8, 0); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        }
        val byTitle = tasks().associateBy { it.getString("title") }
        assertEquals(90, byTitle.getValue("Every 90").getInt("interval_minutes"))
        assertEquals("06:05", byTitle.getValue("Each day").getString("time_of_day"))
        // Monday, numbered 2, is gone from the stored weekdays after its switch was turned off.
        assertEquals("[3,4,5,6]", byTitle.getValue("Each week").getJSONArray("weekdays").toString())
        // Only the year, the month and the day's first digit are checked.
        assertTrue(byTitle.getValue("One time").getString("scheduled_at").startsWith("2027-03-0"))
        assertEquals(listOf("interval", "daily", "weekly", "once"), listOf("Every 90", "Each day", "Each week", "One time").map { byTitle.getValue(it).getString("schedule_kind") })
    }
}
