/*
 * Renders GaldarenClientApp over a real ClientRepository built on ClientRepositoryTestHooks. The
 * hooks supply a fresh on-disk BridgeStore, fixed credentials, an IO scope and an RPC handler that
 * only records method names. Events are committed straight into the store before the repository
 * starts. Assistant stream updates are pushed through hooks.receiveStream, so the UI runs without
 * any network. The single test must run in its written order, because the working-indicator
 * updates point at the retried message's id.
 */
package com.galdaren.androidclient.ui

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.Credentials
import com.galdaren.androidclient.repository.ClientRepository
import com.galdaren.androidclient.repository.ClientRepositoryTestHooks
import com.google.protobuf.ByteString
import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamState
import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamUpdate
import galdaren.bridge.v2.GaldarenBridgeV2.BridgeEvent
import galdaren.bridge.v2.GaldarenBridgeV2.EventKind
import galdaren.bridge.v2.GaldarenBridgeV2.ToolActivitySnapshot
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    // No manifest merger adds ui-test-manifest's host activity, so it is registered here.
    private val hostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Registers the activity before base.evaluate(), so the compose rule can launch
                // ComponentActivity inside this rule.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity).around(compose)

    private fun waitFor(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /** The real repository on its test hooks: a local store, recorded RPCs and stream updates pushed by the test. */
    @Test
    fun retryActivityCardsStatusMenusAndPickers() = runBlocking {
        val calls = mutableListOf<String>()
        // The handler runs on the IO scope, so each method name is appended under a lock, and
        // every call gets an empty JSON object back.
        val hooks = ClientRepositoryTestHooks(
            BridgeStore(app, "chat-${UUID.randomUUID()}.db"),
            Credentials("https://localhost:1", "token", "desktop", "7", "key", ByteArray(32), "Phone"),
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
        ) { method, _ -> synchronized(calls) { calls += method }; JSONObject() }
        // Every event below is committed under the store's current epoch.
        val epoch = hooks.database.cursor().epoch
        // Builds a message event with a new UUIDv7 id. Its creation time is sequence seconds
        // (sequence 2 gives 2,000 ms) and it expires a minute from now. The event is committed at
        // that sequence, and its id is returned, which the card tags below embed.
        fun event(sequence: Long, content: JSONObject) = BridgeCrypto.uuid7().also { id ->
            hooks.database.commitEvent(epoch, sequence, BridgeEvent.newBuilder().setEventId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id)))
                .setKind(EventKind.EVENT_KIND_MESSAGE).setCreatedAtUnixMs(sequence * 1_000).setExpiresAtUnixMs(System.currentTimeMillis() + 60_000)
                .setContent(ByteString.copyFromUtf8(content.toString())).build())
        }
        val status = event(1, JSONObject().put("role", "status").put("text", "Backup finished\nAll files copied"))
        // A tool_progress status whose text is a header line plus two tool names becomes the
        // used-tools card counted later.
        val tools = event(2, JSONObject().put("role", "status").put("display_kind", "tool_progress").put("text", "Used tools\nweb_search\ncalendar.list_events"))
        val repository = ClientRepository(app, hooks)
        // The store and both events are in place before initialization finishes, and the wait is
        // capped at five seconds.
        withTimeout(5_000) { hooks.initialized.await() }
        repository.send("question")
        // The message just sent is the last one, and its id is kept so it can be marked failed
        // later.
        val failed = repository.state.value.messages.last().id
        compose.setContent { GaldarenClientApp(repository, ClientPreferences(app)) }
        // Marks the default locale available and completes the engine's init with SUCCESS, which
        // the read-aloud step at the end relies on.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        // The attachment menu opens the system pickers.
        compose.onNodeWithTag("composer-attachment").performClick()
        compose.onNodeWithText("Choose file").performClick()
        val activity = shadowOf(compose.activity)
        // Choose file starts ACTION_OPEN_DOCUMENT for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, activity.nextStartedActivityForResult.intent.action)

        // A failed message is sent again as a new one.
        hooks.database.markOutgoing(failed, "failed")
        // The failure is written to the store directly, and refreshMessages carries it into state,
        // where the delivery tag shows Failed.
        repository.refreshMessages()
        compose.onNodeWithTag("delivery-$failed").assertTextEquals("Failed")
        compose.onNodeWithTag("retry-$failed").performClick()
        // Retry appends a new message instead of changing the failed one, so the last id changes;
        // the new one keeps the text and is pending.
        compose.waitUntil(5_000) { repository.state.value.messages.last().id != failed }
        val origin = repository.state.value.messages.last()
        assertEquals("question" to "pending", origin.text to origin.status)

        // The working indicator names the running tool, then the provider's retry.
        val run = ByteString.copyFrom(BridgeCrypto.randomBytes(16))
        val toolActivity = ToolActivitySnapshot.newBuilder().setOriginId(ByteString.copyFrom(BridgeCrypto.uuidBytes(origin.id)))
            .addActiveTools(ToolActivitySnapshot.ActiveTool.newBuilder().setInvocationId(run).setActionKey("web_search"))
        // Updates differ only in their update sequence, 1 and then 2; the decision sequence stays
        // at 1, and every update gets a random message id.
        fun update(sequence: Long) = AssistantStreamUpdate.newBuilder().setMessageId(ByteString.copyFrom(BridgeCrypto.randomBytes(16))).setRunId(run)
            .setAttemptId(run).setUpdateSequence(sequence).setDecisionSequence(1).setState(AssistantStreamState.ASSISTANT_STREAM_STATE_STREAMING)
        hooks.receiveStream!!(update(1).setToolActivity(toolActivity).build())
        // With only an active tool, the label is that tool's display name.
        compose.onNodeWithTag("assistant-working-label").assertTextEquals("Web search")
        // Adding a provider retry (attempt 2 of 5, next try a minute from now) switches the label
        // to the retry key.
        hooks.receiveStream!!(update(2).setToolActivity(toolActivity.setProviderRetry(ToolActivitySnapshot.ProviderRetry.newBuilder()
            .setProvider("openai").setReason("rateLimited").setAttempt(2).setMaxAttempts(5).setLogicalRequestId("r1")
            .setNextRetryAtUnixMs(System.currentTimeMillis() + 60_000))).build())
        compose.onNodeWithTag("assistant-working-label").assertTextEquals("provider.retry.waiting")

        // The used-tools card counts its tools; a status message is copied and read aloud.
        compose.onNodeWithTag("chat-timeline").performScrollToNode(hasTestTag("tools-$tools"))
        // The toggle shows its title key and the 2 tools from the event text, and opening it lists
        // each tool with a count of 1.
        compose.onNodeWithTag("tools-toggle-$tools").assertTextEquals("ios.used_actions.8df9826945 · 2").performClick()
        compose.onNodeWithText("Web search · 1").assertExists()
        compose.onNodeWithTag("chat-timeline").performScrollToNode(hasTestTag("status-$status"))
        // A long press opens the status card's menu.
        val statusCard = compose.onNode(hasParent(hasTestTag("status-$status")) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
        statusCard.performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("Copy").performClick()
        // Copy puts the full two-line text, newline included, on the clipboard.
        assertEquals("Backup finished\nAll files copied", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        statusCard.performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("Read aloud").performClick()
        // Read aloud speaks the same two-line text through the engine initialized earlier.
        assertEquals("Backup finished\nAll files copied", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
