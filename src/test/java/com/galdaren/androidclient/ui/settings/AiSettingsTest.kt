package com.galdaren.androidclient.ui.settings

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiSettingsTest : StandInSettingsTest() {
    /**
     * Several Save buttons can be on screen at once, so the index picks the section whose Save is
     * pressed.
     */
    private fun saveButton(index: Int) = node(hasText("Save") and hasClickAction(), index)
    /** Picks an option whose name the page also shows: the menu's entry is the last one. */
    private fun pick(title: String, option: String) { click(title); click(option, compose.onAllNodes(hasText(option) and hasClickAction()).fetchSemanticsNodes().size - 1) }

    @Test
    fun overviewChoosesTheTextModelAddsAnAccountAndSavesTheStepLimit() {
        open("aiAccounts")
        pick("Provider", "ChatGPT")
        // Choosing this provider also moves the selected model to that provider's model, so both
        // values are awaited together.
        until { stored("ai_accounts.selected_provider_id") == "chatgpt" && stored("ai_accounts.selected_model_id") == "gpt-5-codex" }
        pick("Provider", "OpenAI"); choose("Model", "gpt-4.1-mini")
        until { stored("ai_accounts.selected_model_id") == "gpt-4.1-mini" }
        // The step limit is saved only by the save button, and it is stored as a number.
        type("Work step limit", "60"); click("common.save")
        until { stored("mac_settings.general.autonomous_iteration_limit") == 60 }

        click("Add AI account")
        // The add button moves to a separate route for the new account.
        assertEquals("aiAccounts/new", route)
        // OpenAI needs an access key: the button waits for one.
        node(hasText("Add account") and hasClickAction()).assertIsNotEnabled()
        type("Access key", "sk-new")
        click("Add account")
        // The new account is appended as the fourth provider, and the page returns to the
        // overview.
        until { route == "aiAccounts" && count("ai_accounts.providers") == 4 }
        val id = stored("ai_accounts.providers.3.id")
        // The key is stored in secrets under the provider's id, not in the provider record.
        assertEquals("sk-new", stored("secrets.provider_api_key|$id|"))
        click("Galdaren Cloud")
        waitFor("settings.settings_view.this_ai_account_is_managed_by_galdaren_portal.8e19dab283")
        // A managed account opens its own read-only route rather than the editable one.
        assertEquals("aiAccounts/cloud", route)
    }

    @Test
    fun anAccountIsEditedThroughItsTabsAndDeleted() {
        // Opening a route by account id goes straight to that account, which is the second entry
        // in the providers list.
        open("aiAccounts/openai-main")
        toggle("Active")
        // Switching Active off saves at once, with no save button.
        until { stored("ai_accounts.providers.1.enabled") == false }
        type("Name", "OpenAI Work")
        // The saved key is loaded into the field, then replaced; the save sends it.
        click("settings.secret_field.show", 1); click("settings.secret_field.show", 0)
        waitFor("sk-live-1")
        type("Access key", "sk-live-2")
        click("Save and check account")
        waitFor("OpenAI Work: account checked")
        // Saving with the check also stores the new key under the account id.
        assertEquals("sk-live-2", stored("secrets.provider_api_key|openai-main|"))

        // Each tab is reached by clicking its title.
        click("Model")
        choose("settings.ai_models.main", "gpt-4.1-mini")
        until { stored("ai_accounts.providers.1.model_id") == "gpt-4.1-mini" }
        type("Custom model", "gpt-4.1-custom"); click("Save model")
        // A custom model name overrides the one chosen from the list.
        until { stored("ai_accounts.providers.1.model_id") == "gpt-4.1-custom" }
        choose("settings.ai_models.auxiliary", "gpt-4.1")
        until { stored("ai_accounts.providers.1.auxiliary_model_id") == "gpt-4.1" }
        click("Refresh models")
        // Refreshing asks the host for the provider's current models, and the stored list then
        // includes one not seeded before.
        until { stored("ai_accounts.providers.1.models").toString().contains("o4-mini") }
        choose("Model reasoning mode", "High")
        until { stored("ai_accounts.providers.1.reasoning_mode") == "high" }
        toggle("This model supports text only")
        until { stored("ai_accounts.providers.1.text_only_model_enabled") == true }
        // Limits below 8000 tokens and timeouts outside 10..900 seconds are not saved.
        type("settings.context_limit.user_limit", "7000"); saveButton(0).assertIsNotEnabled()
        type("settings.context_limit.user_limit", "200000"); click("Save", 0)
        // Saving 200000 also stores an expanded limit of 400000, and both are stored as strings.
        until { stored("ai_accounts.providers.1.max_context_tokens") == "200000" && stored("ai_accounts.providers.1.expanded_context_tokens") == "400000" }
        type("settings.settings_view.timeout.fcd28dc476", "5"); saveButton(1).assertIsNotEnabled()
        type("settings.settings_view.timeout.fcd28dc476", "60"); click("Save", 1)
        // The timeout is stored as a number, unlike the context limits above.
        until { stored("ai_accounts.providers.1.request_timeout_seconds") == 60 }
        click("Advanced"); toggle("Summarize older tool output")
        until { stored("ai_accounts.providers.1.compact_tool_history_enabled") == true }

        click("settings.settings_view.delete_ai_account.dd24085acb"); click("Confirm")
        // After deletion the page returns to the overview with two providers left.
        until { route == "aiAccounts" && count("ai_accounts.providers") == 2 }
    }

    @Test
    fun theChatGptAccountLogsInWithADeviceCodeAndBecomesDefault() {
        open("aiAccounts/chatgpt")
        click("Set as default")
        // Setting the default marks the account and also moves the overview's selected provider to
        // it.
        until { stored("ai_accounts.providers.2.is_default") == true && stored("ai_accounts.selected_provider_id") == "chatgpt" }
        click("Connect ChatGPT")
        // The device code comes from the host and is shown for the user to enter.
        waitFor("WDJB-MJHT")
        click("Copy code")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        // The copy button puts the code on the system clipboard as its first item.
        assertEquals("WDJB-MJHT", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        click("Open OpenAI page")
        // The opened list holds the URLs the page asked to open, so only the verification page was
        // opened.
        assertEquals(listOf("https://auth.openai.example/codex/device"), opened)
        click("I entered the code")
        // Confirming entry makes the host save the credential. Disconnect after a confirm clears
        // it again.
        until { stored("ai_accounts.providers.2.codex_credential_saved") == true }
        click("Disconnect"); click("Confirm")
        until { stored("ai_accounts.providers.2.codex_credential_saved") == false }
    }

    @Test
    fun mediaProfilesAreAddedEditedPreviewedAndDeleted() {
        open("aiAccounts")
        click("Pictures")
        // The profile opens at a route holding its category and profile id.
        assertEquals("aiAccounts/media/image/img-openai", route)
        type("Name", "Pictures HD"); type("Access key", "sk-img")
        click("Save", 0)
        until { stored("ai_accounts.media_settings.categories.0.profiles.0.name") == "Pictures HD" }
        // The media key is stored in secrets under the profile id.
        assertEquals("sk-img", stored("secrets.media_api_key|img-openai|"))
        click("Model")
        // Picking a model previews it; the change is saved with the button.
        choose("Model", "dall-e-3", 1)
        // The preview label changes before any save.
        waitFor("Preview: dall-e-3")
        click("Save", 0)
        until { stored("ai_accounts.media_settings.categories.0.profiles.0.model") == "dall-e-3" }
        click("Refresh models")
        // Refresh updates the options of the profile's first model field.
        until { stored("ai_accounts.media_settings.categories.0.profiles.0.modelFields.0.options").toString().contains("gpt-image-1-mini") }
        // Unsaved edits make leaving ask first.
        type("Images per request", "2")
        // Back with an unsaved field shows the discard prompt. Cancel keeps the user on the page.
        back(); waitFor("settings.ai_media.discard")
        click("Cancel")

        open("aiAccounts")
        // The third add button is the media one, and it lists media providers to add.
        click("Add AI account", 2)
        click("OpenAI Speech")
        // Adding the speech profile opens its category route with one profile in it.
        until { route == "aiAccounts/media/speech" && count("ai_accounts.media_settings.categories.1.profiles") == 1 }
        val id = stored("ai_accounts.media_settings.categories.1.profiles.0.id")
        open("aiAccounts")
        click("OpenAI Speech")
        click("Set as default")
        // Making the profile the default stores its id as the category's selection.
        until { stored("ai_accounts.media_settings.categories.1.selectedID") == id }
        click("Delete"); click("Confirm")
        until { count("ai_accounts.media_settings.categories.1.profiles") == 0 }
        // After deletion the page stays in the speech category route.
        assertTrue(route.startsWith("aiAccounts/media/speech"))
    }
}
