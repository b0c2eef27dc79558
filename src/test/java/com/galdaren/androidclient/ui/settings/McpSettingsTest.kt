package com.galdaren.androidclient.ui.settings

import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class McpSettingsTest : StandInSettingsTest() {
    /** Waits until the server's form takes input again: its fields are disabled while a request runs. */
    private fun ready() = until { compose.onAllNodes(hasSetTextAction() and hasText("settings.mcp.name")).fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config } }
    /**
     * Collects the state of every operation in the host's operations map, in its key order,
     * ignoring the keys.
     */
    private fun operations() = (stored("mcp.operations") as JSONObject).let { all -> all.keys().asSequence().map { all.getJSONObject(it).getString("state") }.toList() }

    @Test
    fun aServerIsAddedSwitchedTestedCancelledDisconnectedGivenPermissionsAndRemoved() {
        open("integrations/mcp")
        waitFor("Docs search")
        click("ios.mcp.add_server")
        assertEquals("integrations/mcp/new", route)
        // The name field must take input before typing, or the text would go to a disabled field.
        ready(); type("settings.mcp.name", "Tracker"); type("settings.mcp.endpoint", "https://tracker.example/mcp")
        // Authentication opens a choice, and its bearer field stores the token as a secret.
        click("settings.mcp.authentication")
        type("settings.mcp.authentication.static_bearer", "tok-1")
        click("ios.mcp.add_header")
        type("ios.mcp.header_name", "X-Team"); type("ios.mcp.header_value", "blue")
        // A second header of the same name is flagged, and none more can be added until it goes.
        click("ios.mcp.add_header"); type("ios.mcp.header_name", "X-Team", 1)
        waitFor("settings.mcp.header_name_duplicate")
        node(hasText("ios.mcp.add_header") and hasClickAction()).assertIsNotEnabled()
        click("ios.mcp.remove_header", 1)
        // Saving a new server moves the route from new to the server's id.
        click("settings.save")
        until { route.startsWith("integrations/mcp/") && route != "integrations/mcp/new" }
        val id = route.substringAfterLast('/')
        // The new server is the second profile, stored with its chosen authentication mode.
        assertEquals("static_bearer", stored("mcp.profiles.1.draft.authenticationMode"))
        assertEquals("tok-1", stored("secrets.mcp|$id|bearer"))
        // A header value is a secret keyed by server id and header id, which is read from the
        // saved draft.
        assertEquals("blue", stored("secrets.mcp|$id|${stored("mcp.profiles.1.draft.customHeaders.0.id")}"))

        ready(); toggle("ios.mcp.enabled")
        until { stored("mcp.profiles.1.enabled") == false }
        // A second toggle turns the server back on, each change saved at once.
        ready(); toggle("ios.mcp.enabled")
        until { stored("mcp.profiles.1.enabled") == true }
        ready(); click("ios.mcp.connect_and_test")
        // The first test connects the server.
        until { stored("mcp.profiles.1.connectionState") == "connected" }
        // A second test is cancelled, here and on the host.
        ready(); click("ios.mcp.connect_and_test")
        // Tapped while the test runs: click() would wait for it to end first.
        until { compose.onAllNodes(hasText("ios.mcp.cancel_authorization") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The click is sent as a semantics action directly, while the test is still running.
        compose.onNode(hasText("ios.mcp.cancel_authorization") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The host marks the cancelled test's operation as cancelled.
        until { "cancelled" in operations() }

        open("integrations/mcp")
        click("Tracker")
        ready(); click("ios.mcp.disconnect_logout")
        // Disconnecting is saved as the profile's connection state.
        until { stored("mcp.profiles.1.connectionState") == "disconnected" }
        // A rename and permission edits are saved together.
        ready(); type("settings.mcp.name", "Tracker desk"); click("settings.mcp.permissions.custom")
        // The second deny button sets a specific tool to deny.
        click("settings.mcp.permissions.deny", 1)
        click("settings.save")
        until { stored("mcp.profiles.1.draft.name") == "Tracker desk" && stored("mcp.profiles.1.permissionMode") == "custom" && stored("mcp.profiles.1.toolPermissions.close_ticket") == "deny" }
        // Allow all needs a confirm, and then a save to store the mode.
        ready(); click("settings.mcp.permissions.allow_all"); click("Confirm")
        click("settings.save")
        until { stored("mcp.profiles.1.permissionMode") == "allowAll" }
        ready(); click("ios.mcp.remove"); click("Confirm")
        // Removing leaves only the seeded server.
        until { count("mcp.profiles") == 1 }

        // The host refuses an endpoint that is not https.
        open("integrations/mcp")
        click("Docs search")
        ready(); type("settings.mcp.endpoint", "http://docs.mcp.example/mcp")
        click("settings.save")
        // The save fails with an operation error shown on the page.
        waitFor("ios.mcp.error_operation_failed")
        // The stored endpoint is unchanged after the refused save.
        assertEquals("https://docs.mcp.example/mcp", stored("mcp.profiles.0.draft.endpoint"))
    }

    @Test
    fun anOAuthServerGetsItsClientAndConnectsThroughTheAuthorisationPage() {
        // The seeded OAuth server is opened by its id.
        open("integrations/mcp/5d1e7c2a-docs")
        ready(); type("settings.mcp.oauth.client_id", "client-1")
        type("ios.mcp.client_secret", "s3cret")
        click("settings.save")
        until { stored("mcp.profiles.0.draft.oauthClientID") == "client-1" }
        // The client secret is stored as a secret under the server id, not in the draft.
        assertEquals("s3cret", stored("secrets.mcp|5d1e7c2a-docs|client_secret"))
        ready(); click("ios.mcp.connect_and_test")
        // The session opens the page and comes back on the main looper, which this wait runs.
        until { shadowOf(Looper.getMainLooper()).idle(); stored("mcp.profiles.0.connectionState") == "connected" && stored("mcp.profiles.0.hasOAuthToken") == true }
        // The test went through the authorisation page, whose callback reached the loopback address.
        assertEquals(listOf("completed"), operations())
        // The stored operations mention the authorisation host, so the test went through that
        // page.
        assertTrue((stored("mcp.operations") as JSONObject).toString().contains("auth.mcp.example"))
    }
}
