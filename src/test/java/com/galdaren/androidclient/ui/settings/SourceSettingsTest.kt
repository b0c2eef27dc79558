/*
 * These tests drive ServerSettingsScreen through its source pages: email, local Mail, CalDAV and
 * subscribed calendars, native calendars and reminders, contacts, messages, notes and other
 * services. They use the helpers of StandInSettingsTest to tap, type and pick rows by their
 * visible text or text key. Each change is checked in the host's stored JSON through stored and
 * count. Those checks are polled with until rather than asserted at once, because a change reaches
 * the host data only after the screen's request has run.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceSettingsTest : StandInSettingsTest() {
    @Test
    fun emailAccountsAreEditedAddedAndDeletedWithTheirSecrets() {
        open("email")
        click("Work")
        // Tapping the account row moves the screen's own navigation; route echoes the section that
        // the callback set, so the account's id shows up in it.
        assertEquals("email/mail-work", route)
        // IMAP opens a subpage; the later back() returns to the account page, where the
        // set-default and Save buttons are.
        click("IMAP")
        type("Server address", "imap2.work.example")
        // The saved password is loaded into the field, then shown.
        click("settings.secret_field.show", 1)
        click("settings.secret_field.show", 0)
        // The saved secret appearing as plain text proves it was fetched from the host, not only
        // masked.
        waitFor("imap-secret-1")
        back()
        // Making the account the default sending source is stored at once, without Save account,
        // and the stored id is "mail:" followed by the account id.
        click("ios.server.settings.set_default_sending")
        until { stored("mac_integrations.local_sources.default_email_tool_account_id") == "mail:mail-work" }
        waitFor("Yes")
        click("Save account")
        // Index 0 is the Work account; its new server address reaches the host data only after
        // Save account.
        until { stored("mac_integrations.email.accounts.0.imap_host") == "imap2.work.example" }

        open("email")
        click("Add email account")
        // node is used instead of click because click asserts the button is enabled; here the
        // button must stay disabled until the required fields are filled.
        node(hasText("Add account") and hasClickAction()).assertIsNotEnabled()
        type("Name", "Home"); type("Email address", "robin@home.example")
        // back() leaves the IMAP subpage so that Add account on the main form can be reached.
        click("IMAP"); type("Server address", "imap.home.example"); type("Password", "pw-home"); back()
        click("Add account")
        // Adding returns the screen to the email list, and the new account is the second entry,
        // index 1.
        until { route == "email" && count("mac_integrations.email.accounts") == 2 }
        val id = stored("mac_integrations.email.accounts.1.id")
        // The password is kept in secrets under "email_imap_password|<id>|". The account itself
        // only records imap_password_saved and holds no imap_password.
        assertEquals("pw-home", stored("secrets.email_imap_password|$id|"))
        assertEquals(true, stored("mac_integrations.email.accounts.1.imap_password_saved"))
        assertNull(stored("mac_integrations.email.accounts.1.imap_password"))
        // Deleting asks for confirmation, so Confirm must follow Delete before the count drops
        // back to 1.
        click("Home"); click("Delete"); click("Confirm")
        until { route == "email" && count("mac_integrations.email.accounts") == 1 }

        click("Google OAuth")
        type("ios.google_oauth_client_id.d6ee1b0b18", "client-1"); type("Client secret", "s3cret")
        click("Save Google settings")
        until { stored("mac_integrations.email.google_oauth_configured") == true }
        // The client secret goes to secrets; the email data only reports google_oauth_configured.
        assertEquals("s3cret", stored("secrets.google_oauth_client_secret||"))
    }

    @Test
    fun localMailSwitchesToolsSenderAndMailboxes() {
        open("email/mail")
        toggle("Allow Galdaren to use macOS Mail")
        until { stored("mac_integrations.local_sources.mail_app_tools_enabled") == true }
        // choose opens the row, then taps the option; the stored id has the same "mail:" form as
        // the one set from the account page.
        choose("Default sending source", "Work <robin@work.example>")
        until { stored("mac_integrations.local_sources.default_email_tool_account_id") == "mail:mail-work" }
        toggle("Home / Archive")
        // The mailbox at index 1 was off before, so toggling its row turns it on.
        until { stored("mac_integrations.local_sources.mailboxes.1.enabled") == true }
        click("Refresh mailboxes")
        // Refresh starts a request; settled lets the test end only once no progress bar shows.
        settled()
    }

    @Test
    fun calDavAndSubscribedCalendarsAreTestedSavedAddedAndDeleted() {
        open("calendar")
        click("Fastmail")
        click("Test")
        // Test reports its result as a message on the page and is not checked in stored data.
        waitFor("Fastmail: connection checked")
        type("Name", "Fastmail Work")
        click("Save and check account")
        until { stored("mac_integrations.caldav.accounts.0.name") == "Fastmail Work" }

        open("calendar/new")
        node(hasText("Add account") and hasClickAction()).assertIsNotEnabled()
        // The template supplies the base URL checked below, since only the username and password
        // are typed.
        choose("Server template", "Nextcloud"); click("Use template")
        click("Login"); type("Username", "robin"); type("Password or app access key", "cloud-pw"); back()
        click("Add account")
        until { route == "calendar" && count("mac_integrations.caldav.accounts") == 2 }
        assertEquals("https://cloud.example/remote.php/dav", stored("mac_integrations.caldav.accounts.1.base_url"))
        // The password is stored in secrets under the new account's id, read from index 1.
        assertEquals("cloud-pw", stored("secrets.caldav_password|${stored("mac_integrations.caldav.accounts.1.id")}|"))
        click("Fastmail Work"); click("Delete"); click("Confirm")
        until { route == "calendar" && count("mac_integrations.caldav.accounts") == 1 }

        click("settings.foundation_section_view.subscribed_ics_calendar.716cb9a0b4")
        type("Calendar URL", "https://club.example/events.ics")
        type("settings.foundation_section_view.refresh_interval_minutes.1bb43ed1bb", "3")
        node(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        // Save stays disabled while the interval is 3 and is enabled once it is 30.
        type("settings.foundation_section_view.refresh_interval_minutes.1bb43ed1bb", "30")
        click("Save")
        until { route == "calendar" && count("mac_integrations.caldav.subscribed_accounts") == 2 }
        // The interval is stored as a number; the JSON integer must equal the Int 30, so a stored
        // string "30" would fail.
        assertEquals(30, stored("mac_integrations.caldav.subscribed_accounts.1.refresh_interval_minutes"))
        click("School holidays"); click("Delete"); click("Confirm")
        // School holidays was one of the two subscribed calendars, so deleting it leaves one.
        until { count("mac_integrations.caldav.subscribed_accounts") == 1 }
    }

    @Test
    fun nativeCalendarAndRemindersSwitchToolsDefaultsAndCalendars() {
        open("calendar/native")
        // This page has more than one "Enabled" row; the second one controls the calendar and
        // reminder tools.
        toggle("Enabled", 1)
        until { stored("mac_integrations.local_sources.calendar_reminder_tools_enabled") == true }
        choose("Default calendar for new events", "Home")
        until { stored("mac_integrations.local_sources.default_macos_calendar_id") == "cal-home" }
        toggle("Holidays")
        // The calendar at index 1 was enabled before, so the toggle turns it off.
        until { stored("mac_integrations.local_sources.macos_calendars.1.enabled") == false }
        choose("Default folder", "Errands")
        until { stored("mac_integrations.local_sources.default_reminder_list_id") == "rem-errands" }
    }

    @Test
    fun contactsNeedAiSharingConsentBeforeToolsAndCardDavAccountsAreAdded() {
        open("contacts/native")
        // switchOf is used without tapping, because toggle asserts enabled; the tools switch stays
        // disabled until AI sharing consent is given.
        switchOf("Enabled").assertIsNotEnabled()
        toggle("settings.contacts.ai_sharing.consent")
        until { stored("mac_settings.sources.contacts_ai_sharing_consent") == true }
        toggle("Enabled")
        until { stored("mac_settings.sources.contacts_tools_enabled") == true }

        open("contacts/new")
        choose("Server template", "Nextcloud"); click("Use template")
        click("Add account")
        until { route == "contacts" && count("mac_integrations.carddav.accounts") == 1 }
        assertEquals("/addressbooks/users/robin/contacts/", stored("mac_integrations.carddav.accounts.0.address_book_path"))
    }

    @Test
    fun messagesSendWithoutConfirmationIsConfirmedFirst() {
        open("messages")
        toggle("settings.foundation_section_view.allow_messages_without_confirmation")
        click("Confirm")
        // The toggle opens a confirmation, and the setting is stored true only after Confirm.
        until { stored("mac_settings.sources.messages_send_without_confirmation_enabled") == true }
        toggle("Enabled")
        // The messages tools were on, so toggling Enabled turns them off.
        until { stored("mac_settings.sources.messages_tools_enabled") == false }
    }

    @Test
    fun notesSwitchToolsAndAccountsRebindAndConfirmOrEnsureFoldersAndDefaults() {
        open("notes")
        toggle("Enabled")
        until { stored("mac_settings.sources.notes_tools_enabled") == false }
        toggle("shared.settings.notes.account_enabled")
        until { stored("mac_integrations.notes.imap_notes_accounts.0.enabled") == false }
        toggle("shared.settings.notes.account_enabled")
        // The same account switch is toggled twice to check both directions, off and then on
        // again.
        until { stored("mac_integrations.notes.imap_notes_accounts.0.enabled") == true }
        click("shared.settings.notes.rebind")
        until { stored("mac_integrations.notes.imap_notes_accounts.0.state") == "confirmed" }

        // Refreshing loads the server's folders, which fills the existing-folder choice used next.
        click("shared.settings.notes.refresh")
        choose("shared.settings.notes.existing_folder", "Projects/Notes")
        click("shared.settings.notes.confirm"); click("Confirm")
        until { stored("mac_integrations.notes.imap_notes_accounts.0.folders.1.state") == "confirmed" }
        type("shared.settings.notes.path", "Journal")
        click("shared.settings.notes.confirm"); click("Confirm")
        // Confirming a path the server lacks shows this message instead of storing the folder.
        waitFor("No folder Journal on the server")
        // Ensure, after its confirmation, adds Journal as the third folder, in the confirmed
        // state.
        click("shared.settings.notes.ensure"); click("Confirm")
        until { stored("mac_integrations.notes.imap_notes_accounts.0.folders.2.state") == "confirmed" }

        click("shared.settings.notes.set_default")
        until { stored("mac_integrations.notes.imap_notes_default_mailbox") == "Notes" }
        click("shared.settings.notes.clear_default")
        until { stored("mac_integrations.notes.imap_notes_default_account_id") == "" }
        choose("shared.settings.notes.account", "iCloud"); choose("shared.settings.notes.folder", "Recipes")
        click("shared.settings.notes.save_default")
        // The native default needs both an account and a folder chosen before save_default stores
        // the folder id.
        until { stored("mac_integrations.notes.native_notes_default_folder_id") == "icloud-recipes" }
        toggle("shared.settings.notes.enabled")
        until { stored("mac_integrations.notes.imap_notes_enabled") == false }
    }

    @Test
    fun otherServicesSwitchToolsetsAndHealthAndSetBrowserConfirmations() {
        open("otherServices")
        toggle("Maps")
        // Maps is the fourth capability group and Health the fifth permission source; both indexes
        // follow the host data's order.
        until { stored("mac_integrations.permissions.capability_groups.3.enabled") == true }
        toggle("Health")
        until { stored("mac_integrations.permissions.sources.4.enabled") == true }
        choose("settings.settings_view.browser_confirmations.18933fdf00", "Never")
        // The shown option "Never" is stored as the lowercase value "never".
        until { stored("mac_settings.browser.confirmation_mode") == "never" }
    }
}
