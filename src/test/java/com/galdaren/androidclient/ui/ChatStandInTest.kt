/*
 * Each test calls live() and then drives the composer, timeline and menus through test tags. It
 * checks both the repository state and the host's data. STREAM_STEP_MILLIS sets how fast the host
 * streams replies. The first test covers sending, delivery, suggestions, stopping a reply, three
 * approval decisions and the draft surviving the menu. The second covers paging in earlier
 * messages, switching projects, and dictation with replies read aloud. Both tests share the host,
 * so each must leave it settled.
 */
package com.galdaren.androidclient.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.standin.StandInHost
import com.galdaren.standin.objects
import galdaren.bridge.v2.GaldarenBridgeV2.EventKind
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The chat from MainActivity, paired with the stand-in relay and host. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ChatStandInTest : MainActivityStandInTest("chat") {
    /**
     * Sets the step back to 150 ms, undoing the slower step the first test uses.
     */
    override fun reset() { StandInHost.STREAM_STEP_MILLIS = 150 }

    private fun waitFor(tag: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    private fun composer() = compose.onNode(hasSetTextAction())
    /**
     * Replaces the whole draft before tapping send, so no earlier text joins the message.
     */
    private fun send(text: String) { composer().performTextReplacement(text); compose.onNodeWithTag("composer-send").performClick() }
    /**
     * Scrolls the lazy timeline first, because items off screen have no node to click.
     */
    private fun tap(tag: String) { compose.onNodeWithTag("chat-timeline").performScrollToNode(hasTestTag(tag)); compose.onNodeWithTag(tag).performClick() }
    /**
     * Back is dispatched on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun sendStreamStopSuggestionsApprovalsAndTheDraft() {
        // A one-second step keeps the reply streaming long enough to be seen in part before it is
        // committed.
        StandInHost.STREAM_STEP_MILLIS = 1_000
        live()
        // The reply streams in before it lands, then the message shows as delivered with the reply.
        send("pack the winter tyres")
        // Gives the reply and suggestions the host produces for this text. Later steps call answer
        // again with the same text and expect the same reply.
        val (reply, suggestions) = host.desktop.answer("pack the winter tyres")
        // Holds only while the reply's first 12 characters are on screen and no message in state
        // has the full reply yet, which is the streaming phase.
        compose.waitUntil(20_000) {
            repository.state.value.messages.none { it.text == reply } &&
                compose.onAllNodes(hasText(reply.take(12), substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // The last two messages, the question and then the reply, are both delivered.
        compose.waitUntil(20_000) { repository.state.value.messages.takeLast(2).map { it.status to it.text } == listOf("delivered" to "pack the winter tyres", "delivered" to reply) }
        // The send that went through shows no error, and the list ends at the reply.
        compose.onNodeWithText("Mutation interrupted", substring = true).assertDoesNotExist()
        compose.onNodeWithText(reply).assertIsDisplayed()
        // A follow-up suggestion goes into the draft; sending it and stopping cancels the reply.
        compose.onNodeWithTag("chat-timeline").performScrollToNode(hasText(suggestions[0]))
        compose.onNodeWithText(suggestions[0]).performClick()
        composer().assertTextEquals(suggestions[0])
        compose.onNodeWithTag("composer-send").performClick()
        // While the reply runs, send turns into stop, and stopping brings send back.
        waitFor("composer-stop")
        compose.onNodeWithTag("composer-stop").performClick()
        waitFor("composer-send")
        // The stopped reply never reaches the host's event list.
        val stopped = host.desktop.answer(suggestions[0]).first
        assertEquals(0, host.desktop.events().count { JSONObject(it.getString("content")).optString("text") == stopped })

        // Approvals are answered with allow, deny and allow until the task ends.
        val ids = List(3) { BridgeCrypto.uuid7() }
        // The host holds each approval unresolved; a decision field appears once its card is
        // answered.
        host.edit { data -> ids.forEach { data.getJSONArray("approvals").put(JSONObject().put("id", it).put("title", "Step $it").put("resolved", false)) } }
        // allows_task_scope adds the approve-task button used for the third card.
        ids.forEach { host.injectEvent(JSONObject().put("role", "assistant").put("text", "May I?").put("approval", JSONObject().put("id", it).put("title", "Run step").put("allows_task_scope", true))) }
        compose.waitUntil(20_000) { repository.state.value.messages.count { it.approval != null } == 3 }
        tap("approve-${ids[0]}"); tap("deny-${ids[1]}"); tap("approve-task-${ids[2]}")
        // Waits until all three have a decision on the host, then checks the decisions by id.
        compose.waitUntil(20_000) { host.data().getJSONArray("approvals").objects().count { it.has("decision") } == 3 }
        assertEquals(listOf("allow", "deny", "allow_until_task_end"), ids.map { id -> host.data().getJSONArray("approvals").objects().first { it.getString("id") == id }.getString("decision") })
        // Once answered, each card loses its buttons.
        compose.waitUntil(20_000) { repository.state.value.messages.mapNotNull { it.approval }.count { it.resolved } == 3 }
        ids.forEach { id -> compose.onNodeWithTag("chat-timeline").performScrollToNode(hasTestTag("approval-$id")); compose.onNodeWithTag("deny-$id").assertDoesNotExist() }

        // The draft survives the menu.
        composer().performTextReplacement("half a thought")
        compose.onNodeWithTag("chat-menu").performClick()
        // The open menu leaves no text field until back closes it, and the draft is then
        // unchanged.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        back()
        composer().assertTextEquals("half a thought")
    }

    @Test
    fun earlierMessagesProjectReturnDictationAndRepliesReadAloud() {
        val start = System.currentTimeMillis() - 200_000
        // Adds 105 assistant notes, one second apart and starting 200 s ago, each expiring an hour
        // after that start, so note 0 is the oldest.
        repeat(105) { host.desktop.append(BridgeCrypto.uuid7(), EventKind.EVENT_KIND_MESSAGE_VALUE, start + 1_000L * it, start + 3_600_000, JSONObject().put("role", "assistant").put("text", "note $it")) }
        live()
        // The main chat shows the latest 100 messages; the rest load on request.
        compose.waitUntil(20_000) { repository.state.value.canLoadOlder }
        compose.onNodeWithTag("chat-timeline").performScrollToIndex(0)
        compose.onNodeWithText("ios.load_earlier_messages.2dfc9470da").performClick()
        // After loading, more than 100 are in state and nothing older remains.
        compose.waitUntil(20_000) { repository.state.value.messages.size > 100 && !repository.state.value.canLoadOlder }
        compose.onNodeWithTag("chat-timeline").performScrollToNode(hasText("note 0"))

        // The title opens the projects; a project's chat is titled with its name, and the close
        // button returns to the main chat.
        compose.waitUntil(20_000) { repository.state.value.projects.isNotEmpty() }
        // Opening Garden plan sets a selected project and titles the chat with its name; chat-main
        // clears the selection.
        compose.onNodeWithTag("chat-title").performClick()
        compose.onNodeWithText("Garden plan").performClick()
        compose.waitUntil(10_000) { repository.state.value.selectedProjectId != null }
        compose.onNodeWithTag("chat-title").assertTextContains("Garden plan", substring = true)
        compose.onNodeWithTag("chat-main").performClick()
        compose.waitUntil(10_000) { repository.state.value.selectedProjectId == null }
        // The main chat's title is this key.
        compose.onNodeWithText("shared.common.galdaren").assertExists()

        // Dictated text is sent after the countdown, and the reply is read aloud (the speaker button turned on).
        ClientPreferences(app).setShowSpeakerOption(true); compose.activityRule.scenario.recreate()
        // Grants the microphone and registers a recognition service, so dictation can start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } })
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        // The recreated activity has a new engine, so its init is completed again.
        compose.runOnUiThread { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }
        compose.onNodeWithTag("chat-read-toggle").performClick()
        compose.onNodeWithTag("composer-voice").performClick()
        compose.runOnUiThread {
            // Delivers one recognition result as if the user had spoken.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("water the tomatoes"))
            })
        }
        // The result first fills the composer, and the countdown then sends it with no further
        // tap.
        composer().assertTextEquals("water the tomatoes")
        val reply = host.desktop.answer("water the tomatoes").first
        compose.waitUntil(30_000) { repository.state.value.messages.lastOrNull()?.text == reply }
        // The read toggle made the landed reply be spoken.
        compose.waitUntil(10_000) { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText == reply }

        // The banner's Send now sends the dictated text before the countdown ends.
        compose.onNodeWithTag("composer-voice").performClick()
        // With the clock paused, the countdown is still running 300 ms in, so Send now is still
        // shown.
        compose.mainClock.autoAdvance = false
        compose.runOnUiThread {
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("pick the beans"))
            })
        }
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithText("Send now").performClick()
        // The clock runs freely again for the waits that follow.
        compose.mainClock.autoAdvance = true
        compose.waitUntil(10_000) { repository.state.value.messages.any { it.text == "pick the beans" } }
        // Its reply lands before the test ends: the host is the next test's too.
        compose.waitUntil(30_000) { repository.state.value.messages.lastOrNull()?.text == host.desktop.answer("pick the beans").first }
    }
}
