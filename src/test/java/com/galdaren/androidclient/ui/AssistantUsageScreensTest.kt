/*
 * Drives the assistant and usage screens through FeatureScreenTest's open, waitFor and host
 * helpers. Each test checks both the rendered text and the host data the screen reads or changes.
 */
package com.galdaren.androidclient.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The assistant and usage screens through FeatureScreen, against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class AssistantUsageScreensTest : FeatureScreenTest() {
    @Test
    fun assistantShowsStatusRunsNowAndOpensItsSettings() {
        // paid prepares host data with pro access before the screen opens.
        open("assistant", ::paid)
        waitFor("Two new mails, nothing urgent.")
        compose.onNodeWithText("Enabled").assertExists()
        compose.onNodeWithText("22:00\u201307:00").assertExists()
        compose.onNodeWithText("Run now").performClick()
        // Run now adds a run, so the host data then lists two runs.
        waitFor("Run 2 at ")
        assertEquals(2, host.data().getJSONObject("personal_assistant").getJSONArray("runs").length())
        compose.onNodeWithText("Settings").performClick()
        // Settings records the settings/assistant route rather than opening another screen.
        assertEquals(listOf("settings/assistant"), navigated)
    }

    @Test
    fun assistantRefusesAHostWithoutProAccess() {
        // An expired subscription in the capabilities answer turns hostHasProAccess false, so the
        // screen hides Run now and the assistant's summary.
        open("assistant") { paid(it); it.getJSONObject("rpc").getJSONObject("projects.capabilities.get").getJSONObject("subscription").put("state", "expired") }
        assertEquals(false, repository.state.value.hostHasProAccess)
        compose.onNodeWithText("Pro access required").assertExists()
        compose.onNodeWithText("Run now").assertDoesNotExist()
        compose.onNodeWithText("Two new mails, nothing urgent.").assertDoesNotExist()
    }

    @Test
    fun usageShowsLimitsContextAndRecentUsageAndForcesARefresh() {
        open("usage")
        waitFor("42 %")
        compose.onNodeWithText("ios.likely_active.222464d8f5").performScrollTo().assertExists()
        compose.onNodeWithText("PERIODS · TODAY").performScrollTo().assertExists()
        // Refresh forces a new host summary; the wait ends when updated_at changes, and the screen
        // must then show the new value.
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitUntil(TIMEOUT) { host.data().getJSONObject("usage_summary").getString("updated_at") != "2026-03-02T09:00:00Z" }
        waitFor(host.data().getJSONObject("usage_summary").getString("updated_at"))
    }
}
