package com.galdaren.androidclient.ui.settings

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import com.galdaren.androidclient.ui.paid
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerSettingsScreenTest : StandInSettingsTest() {
    @Test
    fun accountShowsTheSubscriptionRefreshesOpensThePortalSignsOutAndSignsIn() {
        open("account")
        waitFor("Robin Meyer")
        listOf("free", "subscription.inactive", "42%").forEach(::waitFor)
        // The host becomes paid on a yearly plan with a portal URL that is not https.
        host.edit { paid(it); it.getJSONObject("mac_settings").getJSONObject("account").put("plan_code", "pro_yearly").put("portal_url", "http://billing.example.com") }
        click("Refresh")
        listOf("pro_yearly", "subscription.active", "2030-01-31", "subscription.not_renewing").forEach(::waitFor)
        // A portal URL that is not https gives no portal button.
        assertFalse(compose.onAllNodes(hasText("Open portal")).fetchSemanticsNodes().isNotEmpty())
        host.edit { it.getJSONObject("mac_settings").getJSONObject("account").put("portal_url", "https://billing.example.com/p") }
        click("Refresh")
        // With an https URL, the portal button opens that URL.
        click("Open portal")
        assertEquals(listOf("https://billing.example.com/p"), opened)

        click("Sign out"); click("Confirm")
        // Sign out needs a confirm before the host records it.
        until { stored("mac_settings.account.signed_in") == false }
        type("Email", "sam@example.com")
        // Sign in stays disabled with only an email entered.
        node(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
        type("Password", "hunter2")
        click("Sign in")
        until { stored("mac_settings.account.signed_in") == true }
        // Signing in stores the entered email on the host's account.
        assertEquals("sam@example.com", stored("mac_settings.account.email"))
    }

    @Test
    fun generalSavesAppAndAnswerSettingsAndDiagnosticsPollWhileBusy() {
        open("general")
        // The version shown comes from the host's data.
        waitFor("2.0.34-standin")
        toggle("Launch at login")
        until { stored("mac_settings.general.launch_at_login_enabled") == false }
        choose("Language", "Deutsch")
        // The language choice is stored as a language code.
        until { stored("mac_settings.general.app_language") == "de" }
        choose("settings.settings_view.ai_expression_style.0994c4b533", "Concise")
        until { stored("mac_settings.answers.style") == "concise" }

        toggle("shared.diagnostics.capture")
        // Capturing diagnostics is saved at once.
        until { stored("mac_settings.diagnostics.enabled") == true }
        // The change runs until a later poll finds it done.
        waitFor("shared.diagnostics.running")
        // Each poll moves the test clock by one second, so the screen's timed polling runs until
        // it reports the change complete.
        until { compose.mainClock.advanceTimeBy(1_000); compose.onAllNodesWithText("shared.diagnostics.completed").fetchSemanticsNodes().isNotEmpty() }
        click("shared.diagnostics.run")
        // Running a clear empties the captured count, and the page polls again until done.
        until { stored("mac_settings.diagnostics.captured") == 0 }
        waitFor("shared.diagnostics.clearing")
        until { compose.mainClock.advanceTimeBy(1_000); compose.onAllNodesWithText("shared.diagnostics.completed").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun assistantScheduleChecksRangesAndInstructionsSourcesAndAdvancedAreSaved() {
        open("assistant")
        click("Scheduled assistant")
        assertEquals("assistant/schedule", route)
        // The schedule switch is disabled while the host is unpaid.
        switchOf("Enable scheduled assistant runs").assertIsNotEnabled()
        host.edit(::paid)
        // Calling the capabilities method directly makes the client fetch the paid subscription;
        // without it the switch stays disabled.
        runBlocking { repository.rpc("projects.capabilities.get", JSONObject()) }
        toggle("Enable scheduled assistant runs")
        until { stored("mac_settings.assistant.heartbeat_enabled") == true }
        toggle("Proactive mode (experimental)")
        until { stored("mac_settings.assistant.proactive_mode_enabled") == true }
        type("Interval in minutes", "3")
        // An interval of three minutes disables Save, while thirty is stored.
        node(hasText("common.save") and hasClickAction()).assertIsNotEnabled()
        type("Interval in minutes", "30")
        click("common.save")
        until { stored("mac_settings.assistant.heartbeat_interval_minutes") == 30 }
        type("Quiet start", "24")
        // A quiet start of 24 disables the second Save.
        node(hasText("common.save") and hasClickAction(), 1).assertIsNotEnabled()

        open("assistant/instructions")
        type("City, district, country", "Bremen")
        click("common.save")
        until { stored("mac_settings.assistant.location") == "Bremen" }
        click("settings.reset")
        click("common.save", 1)
        // Reset fills in the default instructions, which the second Save then stores.
        until { stored("mac_settings.assistant.instructions") == "Check my calendar and email for anything that needs me today." }

        open("assistant/sources")
        toggle("Email")
        // Email is the second source in the stored list.
        until { stored("mac_settings.assistant.scopes.1.enabled") == true }
        open("assistant/advanced")
        type("Instructions", "Use metric units.")
        click("common.save")
        until { stored("mac_settings.assistant.agent_instructions") == "Use metric units." }
    }

    @Test
    fun workflowsAreEditedAgainstTheirRevisionAndArchived() {
        open("assistant/workflows")
        toggle("settings.settings_view.suggest_reusable_workflows.041f61e0d1")
        until { stored("mac_settings.assistant.dreaming_create_skill_candidates") == true }
        click("builtin-translate")
        waitFor("Close")
        // A built-in workflow opens without an Archive button.
        assertFalse(compose.onAllNodes(hasText("Archive")).fetchSemanticsNodes().isNotEmpty())
        click("Close")
        click("weekly-report")
        type("Instructions", "List finished tasks only.")
        // Archive is disabled while the edit is unsaved.
        node(hasText("Archive") and hasClickAction()).assertIsNotEnabled()
        click("Save")
        // Saving raises the workflow's revision to four.
        until { stored("mac_settings.skills.0.revision") == 4 }
        assertEquals("List finished tasks only.", stored("mac_settings.skills.0.content"))
        click("weekly-report")
        click("Archive"); click("Confirm")
        // Archiving removes the workflow, so the built-in one becomes first in the list.
        until { stored("mac_settings.skills.0.name") == "builtin-translate" }
    }

    @Test
    fun permissionRowsAllowAndOpenTheHostsSettings() {
        open("otherServices")
        waitFor("Show results")
        click("Allow")
        // The first Allow grants the tenth permission item.
        until { stored("mac_integrations.permissions.items.9.granted") == true }
        click("Open System Settings", 3)
        // The fourth button asks the host to open that settings pane, and the page reports which
        // one.
        waitFor("Opened System Settings: Notifications")
    }
}
