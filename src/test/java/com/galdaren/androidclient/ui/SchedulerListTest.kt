package com.galdaren.androidclient.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scheduled tasks list through FeatureScreen, against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class SchedulerListTest : FeatureScreenTest() {
    @Test
    fun schedulerListsEditsShowsRunsAndDeletesWithConfirm() {
        open("scheduler", ::paid)
        waitFor("Morning digest")
        compose.onNodeWithText("Show").performClick(); compose.onNodeWithText("Recent runs").performClick()
        waitFor("3 new mails; dentist at 14:00.")
        compose.onNodeWithText("Morning digest").assertExists()
        compose.onNodeWithText("Show").performClick(); compose.onNodeWithText("Tasks").performClick()
        waitFor("Morning digest")
        compose.onNodeWithText("Morning digest").performClick()
        compose.onNode(hasSetTextAction() and hasText("Morning digest")).performTextReplacement("Evening digest")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitFor("Evening digest")
        assertEquals("Evening digest", tasks().single().getString("title"))
        // Renaming leaves the task's time_of_day unchanged.
        assertEquals("07:30", tasks().single().getString("time_of_day"))

        compose.onNodeWithText("Evening digest").performClick()
        compose.onNodeWithText("Recent runs").performScrollTo().performClick()
        waitFor("3 new mails; dentist at 14:00.")
        compose.onNodeWithContentDescription("Back").performClick()
        // The first Back leaves the runs view and the second leaves the editor, back to the list.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Evening digest")
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete task?").assertExists()
        compose.onNodeWithText("Confirm").performClick()
        // Waits on the host's list before checking that the row is gone from the screen.
        compose.waitUntil(TIMEOUT) { tasks().isEmpty() }
        compose.onNodeWithText("Evening digest").assertDoesNotExist()
    }
}
