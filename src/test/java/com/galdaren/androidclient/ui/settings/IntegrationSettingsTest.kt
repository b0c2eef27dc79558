package com.galdaren.androidclient.ui.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.text.AnnotatedString
import com.galdaren.androidclient.data.BridgeStore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IntegrationSettingsTest : StandInSettingsTest() {
    // Entities are groups, whose titles show in capitals.
    private fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun phonePairingIsSwitchedAQrCodeIsMadeAndADeviceLoggedOut() {
        open("phone")
        // Pairing starts switched on in the seeded data, so one toggle stores false.
        toggle("settings.settings_view.enable_iphone_app_pairing.4756f09fed")
        until { stored("mac_integrations.remote.ios_bridge_enabled") == false }
        click("settings.settings_view.create_pairing_qr.a74078f7e7")
        node(hasContentDescription("ios.server.settings.pairing_qr"))
        // The code shown on screen must equal the one the host stored for the new pairing session.
        waitFor(stored("mac_integrations.remote.ios_pairing_session.code") as String)
        click("Log out"); click("Confirm")
        until { count("mac_integrations.remote.ios_devices") == 0 }
        // With no device left, the page shows its empty message.
        waitFor("settings.settings_view.no_iphone_or_ipad_is_paired_yet.d8ad0144c2")
    }

    @Test
    fun homeAssistantIsPairedAndItsEntitiesFilteredAllowedAndRefreshed() {
        open("integrations")
        waitFor("MCP")
        click("Home Assistant")
        // Each integration opens its own route from the list.
        assertEquals("integrations/homeAssistant", route)
        type("Home Assistant address", "https://ha.home.example")
        type("Home Assistant access key", "ha-token")
        click("settings.foundation_section_view.save_and_test_connection.3a2f6b8d91")
        waitFor("Connected to Home Assistant at https://ha.home.example")
        // The token is stored as a secret with empty id parts.
        assertEquals("ha-token", stored("secrets.home_assistant_token||"))
        waitFor("Configured")
        // The token went by pairing alone: the app's outbox keeps none, and the field is cleared.
        val outbox = BridgeStore(RuntimeEnvironment.getApplication()).readableDatabase.rawQuery("SELECT request FROM rpc", null).use { c -> buildList { while (c.moveToNext()) add(String(c.getBlob(0))) } }
        // The outbox query lists every stored request, and the save request is among them with no
        // copy of the token.
        assertTrue(outbox.any { "home_assistant.save" in it } && outbox.none { "ha-token" in it })
        // The key field is empty after the save, so the token is not kept on screen.
        node(hasSetTextAction() and hasText("Home Assistant access key")).assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))

        click("Allowed entities")
        // The second number counts all entities: it grows from four to five once refresh brings a
        // new one.
        waitFor("KITCHEN LIGHT"); waitFor("2 / 4")
        click("Refresh entities")
        waitFor("GARAGE DOOR"); waitFor("2 / 5")
        type("Search entities", "garden"); click("Load entities")
        gone("KITCHEN LIGHT")
        toggle("Control")
        // Turning control on also turns reading on for the same entity.
        until { stored("mac_integrations.home_assistant.entities.2.control_enabled") == true && stored("mac_integrations.home_assistant.entities.2.read_enabled") == true }
        toggle("Control")
        until { stored("mac_integrations.home_assistant.entities.2.control_enabled") == false }
        // Turning control off leaves reading on.
        assertEquals(true, stored("mac_integrations.home_assistant.entities.2.read_enabled"))
        // Hidden entities come only with the switch; the domain filter keeps lights.
        type("Search entities", ""); type("ios.category.a3c686e711", "light"); click("Load entities")
        waitFor("KITCHEN LIGHT"); gone("ATTIC LIGHT")
        toggle("Include hidden or missing entities"); click("Load entities")
        // With hidden entities included, the hidden light appears while the domain filter still
        // drops the non-light entity.
        waitFor("ATTIC LIGHT"); gone("GARDEN PUMP")
        // The second Read switch belongs to the newly shown hidden entity.
        toggle("Read", 1)
        until { stored("mac_integrations.home_assistant.entities.3.read_enabled") == true }
    }

    @Test
    fun passwordsAndCardsAreStoredEditedAddedAndDeleted() {
        open("passwords")
        choose("Storage", "Encrypted file")
        // The storage mode is saved as soon as it is chosen.
        until { stored("mac_settings.advanced.secret_storage_mode") == "file" }
        click("Bank login")
        type("Description", "Bank")
        click("ios.secret.f4e7a8740d")
        // Show is pressed on the second field and then the first, which loads the saved value into
        // the field before it is replaced.
        click("settings.secret_field.show", 1); click("settings.secret_field.show", 0)
        waitFor("hunter2")
        type("Password", "hunter3")
        back()
        // Back leaves the secret fields, and the item is then saved from its main page.
        click("Save")
        until { stored("mac_integrations.secure_credentials.items.0.description") == "Bank" }
        // The new password is stored under the item id and field name.
        assertEquals("hunter3", stored("secrets.secure_credential|cred-bank|password"))

        open("passwords")
        click("Add saved item")
        choose("Type", "Payment card")
        // A missing description is refused.
        node(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        type("Description", "Visa")
        // The blank entry between commas is dropped when the domains are saved.
        type("ios.allowed_domains_separated_by_commas.071e5801da", "shop.example, , pay.example")
        click("ios.secret.f4e7a8740d")
        // The expiry is entered with a single-digit month and a four-digit year; it is stored in
        // the normalised form checked below.
        type("Card number", "4111111111111111"); type("ios.expiry.ba8f571e0f", "3/2027"); type("CVC", "123")
        back()
        click("Save")
        // The new item is appended as the second item, and the page returns to the list.
        until { route == "passwords" && count("mac_integrations.secure_credentials.items") == 2 }
        val id = stored("mac_integrations.secure_credentials.items.1.id")
        assertEquals("[\"shop.example\",\"pay.example\"]", (stored("mac_integrations.secure_credentials.items.1.domains") as JSONArray).toString())
        // Each card field is a separate secret under the new item id.
        assertEquals(listOf("4111111111111111", "03/27", "123"), listOf("number", "expiry", "cvc").map { stored("secrets.secure_credential|$id|$it") })
        click("Visa"); click("Delete"); click("Confirm")
        until { route == "passwords" && count("mac_integrations.secure_credentials.items") == 1 }
    }

    @Test
    fun backupsAreCreatedVerifiedAndRestored() {
        open("backup")
        click("Create backup"); click("Confirm")
        // A created backup is added to the one seeded backup.
        until { count("mac_integrations.backup.items") == 2 }
        click("Verify latest")
        // The message names the latest backup, as stored by the host.
        waitFor("${stored("mac_integrations.backup.latest.name")}: backup verified")
        click("Verify", 0)
        waitFor("Galdaren 2026-02-28.galdarenbackup: backup verified")
        click("Restore backup", 0); click("Confirm")
        waitFor("Restored Galdaren 2026-02-28.galdarenbackup; a safety backup was made first")
        // Restoring adds a safety backup first, so the count reaches three.
        assertTrue(stored("mac_integrations.backup.count") == 3)
    }
}
