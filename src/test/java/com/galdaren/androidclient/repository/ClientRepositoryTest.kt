/*
 * Exercises ClientRepository under Robolectric with real stores, but with host RPC replaced by a
 * lambda that records every call and answers through the swappable replies function. Each test
 * builds a repository with the repository helper, which returns only after the hooks signal
 * initialized. The test then drives the repository through its public methods and waits on its
 * state flow with await until a condition holds. History is planted by committing events straight
 * into the BridgeStore, and stream updates enter through the receiveStream hook. The last test
 * uses a real loopback socket instead of hooks, to watch connection attempts.
 */
package com.galdaren.androidclient.repository

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import galdaren.bridge.v2.GaldarenBridgeV2
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.data.Credentials
import com.galdaren.androidclient.model.ClientState
import com.google.protobuf.ByteString
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientRepositoryTest {
    /**
     * Robolectric's application context, shared by every store and repository built in a test.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Fixed credentials given to every hooked repository; the relay test saves a copy whose origin
     * points at its own loopback port.
     */
    private val credentials = Credentials("https://localhost:1", "token", "desktop", "7", "key", ByteArray(32), "Phone")
    /**
     * The RPC lambda can run on IO threads, so appends are synchronized on the list itself; tests
     * read it only after the calls they check have completed.
     */
    private val calls = mutableListOf<Pair<String, JSONObject>>()
    /**
     * Read at call time, so a test that reassigns replies before building the repository shapes
     * every answer; the default answers any method with an empty object.
     */
    private var replies: (String, JSONObject) -> JSONObject = { _, _ -> JSONObject() }

    /**
     * A fresh database file named with a random UUID keeps stored events and outgoing rows apart
     * between tests. The hooks block runs through apply before ClientRepository is constructed, so
     * overrides such as clearPlatform are already in place when the repository starts.
     */
    private fun repository(hooks: ClientRepositoryTestHooks.() -> Unit = {}): Pair<ClientRepository, ClientRepositoryTestHooks> {
        val test = ClientRepositoryTestHooks(BridgeStore(context, "test-${UUID.randomUUID()}.db"), credentials, CoroutineScope(SupervisorJob() + Dispatchers.IO)) { method, payload ->
            synchronized(calls) { calls += method to payload }; replies(method, payload)
        }.apply(hooks)
        val repository = ClientRepository(context, test)
        // Blocks for up to 20 s until startup has finished, so no test races the repository's
        // initial load; a timeout throws and fails the test.
        runBlocking { withTimeout(20_000) { test.initialized.await() } }
        return repository to test
    }

    /**
     * first(condition) suspends until an emitted state satisfies the condition and returns that
     * state; StateFlow replays its current value, so a condition that already holds returns at
     * once.
     */
    private fun await(repository: ClientRepository, condition: (ClientState) -> Boolean): ClientState =
        runBlocking { withTimeout(20_000) { repository.state.first(condition) } }

    /**
     * The event id is the UUID encoded as bytes, the content is the JSON as UTF-8, and expiry is
     * 60 s after creation, e.g. createdAt 1_000 gives an expiry of 61_000.
     */
    private fun event(id: String, kind: GaldarenBridgeV2.EventKind, content: JSONObject, createdAt: Long) =
        GaldarenBridgeV2.BridgeEvent.newBuilder().setEventId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id))).setKind(kind)
            .setCreatedAtUnixMs(createdAt).setExpiresAtUnixMs(createdAt + 60_000).setContent(ByteString.copyFromUtf8(content.toString())).build()

    @Test
    fun pairingRefusesAnOldLinkAndASecondPairing() = runBlocking {
        // Built without hooks, so it has no credentials and stays unpaired.
        val unpaired = ClientRepository(context)
        // A v1 link is refused with v2_bundle_required before any pairing is attempted.
        val old = runCatching { unpaired.pair("galdaren://pair/v1#abc") }.exceptionOrNull()
        assertEquals("v2_bundle_required", old?.message)
        val (paired, _) = repository()
        // The link has surrounding spaces and the v2 scheme, yet the paired repository refuses it
        // with already_paired and keeps its paired state.
        val second = runCatching { paired.pair(" galdaren://pair/v2#abc ") }.exceptionOrNull()
        assertEquals("already_paired", second?.message)
        assertTrue(paired.state.value.paired)
    }

    @Test
    fun disconnectClearsCredentialsStoreAndState() = runBlocking {
        var platformCleared = false
        // The hook only records that disconnect asked for the platform state to be cleared.
        val (repository, hooks) = repository { clearPlatform = { platformCleared = true } }
        CredentialStore(context).save(credentials)
        // One queued outgoing row, so the emptiness of outgoing() after disconnect shows that the
        // store itself was cleared.
        repository.send("queued")
        repository.disconnect()
        assertNull(CredentialStore(context).load())
        assertTrue(hooks.database.outgoing().isEmpty())
        // Every field must equal a default ClientState, not only the paired flag.
        assertEquals(ClientState(), repository.state.value)
        assertTrue(platformCleared)
    }

    @Test
    fun historyAndOutgoingRowsProjectIntoMessages() = runBlocking {
        val (repository, hooks) = repository()
        val store = hooks.database
        // All three commits share the store's current epoch, with sequence numbers 1, 2 and 3.
        val epoch = store.cursor().epoch
        val sent = BridgeCrypto.uuid7()
        // A submission event carrying text becomes a user message.
        store.commitEvent(epoch, 1, event(sent, GaldarenBridgeV2.EventKind.EVENT_KIND_SUBMISSION, JSONObject().put("text", "hello"), 1_000))
        store.commitEvent(epoch, 2, event(BridgeCrypto.uuid7(), GaldarenBridgeV2.EventKind.EVENT_KIND_MESSAGE,
            JSONObject().put("role", "assistant").put("text", "hi there").put("followup_suggestions", JSONArray().put("more")), 2_000))
        // The widget update is committed too, yet the wait below expects three messages, so it
        // adds no chat message.
        store.commitEvent(epoch, 3, event(BridgeCrypto.uuid7(), GaldarenBridgeV2.EventKind.EVENT_KIND_WIDGET_UPDATE, JSONObject().put("header", "w"), 2_500))
        repository.send("later")
        // Three messages: the two stored events plus the pending outgoing "later".
        val state = await(repository) { it.messages.size == 3 }
        assertEquals(listOf("user" to "hello", "assistant" to "hi there", "user" to "later"), state.messages.map { it.role to it.text })
        // Committed events show as delivered; the row still waiting to go out shows as pending.
        assertEquals(listOf("delivered", "delivered", "pending"), state.messages.map { it.status })
        // The suggestions come from the assistant message's followup_suggestions array.
        assertEquals(listOf("more"), state.followupSuggestions)
        // A failed row is retried as a new pending message; the old row leaves the chat.
        val failed = state.messages.last().id
        // The row is marked failed directly in the store before retry is called on it.
        store.markOutgoing(failed, "failed")
        repository.retry(failed)
        // The retry is seen once the last message has a new id.
        val retried = await(repository) { it.messages.last().id != failed }
        assertEquals("later" to "pending", retried.messages.last().let { it.text to it.status })
        // Still three messages, because the failed row is removed rather than kept beside its
        // retry.
        assertEquals(3, retried.messages.size)
    }

    @Test
    fun discoveryProjectCatalogAndStateRefresh() = runBlocking {
        val main = UUID.randomUUID().toString()
        val project = UUID.randomUUID().toString()
        val planted = UUID.randomUUID().toString()
        // Each method gets the minimal shape the repository reads; any other method, such as
        // create or delete, gets ok true.
        replies = { method, _ ->
            when (method) {
                "projects.capabilities.get" -> JSONObject().put("version", 1).put("main_session_id", main)
                    .put("permissions", JSONObject().put("metadata_version", 1).put("capability_groups", JSONArray().put(JSONObject().put("id", "terminal"))))
                    .put("subscription", JSONObject().put("schema_version", 1).put("scope", "conversation_user_input").put("state", "active").put("can_submit_user_message", true))
                "projects.list" -> JSONObject().put("version", 1).put("sessions", JSONArray().put(JSONObject().put("id", project).put("title", "Garden")))
                "projects.state" -> JSONObject().put("version", 1).put("state", JSONObject().put("session_id", project).put("status", "running"))
                "projects.history" -> JSONObject().put("version", 1).put("messages", JSONArray().put(JSONObject().put("id", planted)
                    .put("session_id", project).put("role", "assistant").put("text", "planted").put("createdAt", "2026-01-01T00:00:00Z")))
                else -> JSONObject().put("ok", true)
            }
        }
        val (repository, _) = repository()
        // The capabilities answer supplies the main session id, the capability group ids and an
        // active subscription that can submit user messages, which the assertions below expect as
        // pro access.
        repository.rpc("projects.capabilities.get")
        repository.createProject("Garden")
        // The project list arrives without the test calling projects.list itself, so creating a
        // project leads to a catalog refresh.
        val listed = await(repository) { it.projects.isNotEmpty() }
        assertEquals(main, listed.mainSessionId)
        assertEquals(setOf("terminal"), listed.hostCapabilities)
        assertEquals(true, listed.hostHasProAccess)
        assertEquals("Garden", listed.projects.single().name)
        // Selecting a project leads to state and history requests; the wait needs both the planted
        // message and the running status.
        repository.selectProject(project)
        val opened = await(repository) { it.messages.isNotEmpty() && it.projects.single().status == "running" }
        assertEquals("planted", opened.messages.single().text)
        repository.deleteProject(project)
        // Deleting the selected project clears the selection and empties the list.
        val deleted = await(repository) { it.selectedProjectId == null }
        assertTrue(deleted.projects.isEmpty())
        // The delete call must carry the project id as session_id.
        assertTrue(calls.any { it.first == "projects.delete" && it.second.getString("session_id") == project })
    }

    @Test
    fun streamUpdatesBecomeStreamTextAndToolActivity() = runBlocking {
        val (repository, hooks) = repository()
        repository.send("question")
        // The single pending message's id is used below as the tool snapshot's origin.
        val origin = repository.state.value.messages.single().id
        // Random 16-byte message and run ids; the attempt id reuses the run id.
        val message = ByteString.copyFrom(BridgeCrypto.randomBytes(16))
        val run = ByteString.copyFrom(BridgeCrypto.randomBytes(16))
        // The update sequence grows 1, 2, 3 while the decision sequence stays at 1.
        fun update(sequence: Long) = GaldarenBridgeV2.AssistantStreamUpdate.newBuilder().setMessageId(message).setRunId(run)
            .setAttemptId(run).setUpdateSequence(sequence).setDecisionSequence(1).setState(GaldarenBridgeV2.AssistantStreamState.ASSISTANT_STREAM_STATE_STREAMING)
        // The hook is set by the time initialized completes, so !! does not throw here.
        hooks.receiveStream!!(update(1).setAccumulatedVisibleText("Thinking about it").build())
        assertEquals("Thinking about it", repository.state.value.streamText)
        assertTrue(repository.state.value.isAssistantWorking)
        val tool = GaldarenBridgeV2.ToolActivitySnapshot.newBuilder().setOriginId(ByteString.copyFrom(BridgeCrypto.uuidBytes(origin)))
            .addActiveTools(GaldarenBridgeV2.ToolActivitySnapshot.ActiveTool.newBuilder().setInvocationId(ByteString.copyFrom(BridgeCrypto.randomBytes(16))).setActionKey("web_search"))
        // The snapshot's origin is the sent message, and its active tool's key becomes both
        // toolActivities and activeToolActionKey.
        hooks.receiveStream!!(update(2).setToolActivity(tool).build())
        assertEquals(listOf("web_search"), repository.state.value.toolActivities)
        assertEquals("web_search", repository.state.value.activeToolActionKey)
        // A cancelled update empties streamText.
        hooks.receiveStream!!(update(3).setState(GaldarenBridgeV2.AssistantStreamState.ASSISTANT_STREAM_STATE_CANCELLED).build())
        assertEquals("", repository.state.value.streamText)
    }

    @Test
    fun foregroundRunsTheConnectionAndRetriesARelayFailure() = runBlocking {
        // A loopback socket that drops every connection: each session fails with a retryable error.
        val relay = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Counts connections the socket accepted, that is, session attempts.
        val attempts = AtomicInteger()
        // A daemon thread does not keep the JVM alive; once the socket is closed, accept throws,
        // runCatching absorbs it and the loop exits.
        thread(isDaemon = true) { while (!relay.isClosed) runCatching { relay.accept().close(); attempts.incrementAndGet() } }
        // Credentials pointing at the loopback port, loaded by a plain repository built without
        // hooks.
        CredentialStore(context).save(credentials.copy(origin = "https://localhost:${relay.localPort}"))
        val repository = ClientRepository(context)
        // Paired comes from the stored credentials alone.
        await(repository) { it.paired }
        repository.setForeground(true)
        assertEquals("relay_unavailable", await(repository) { it.connection == "relay_unavailable" }.error)
        // At least two accepted connections show that the first failure was retried.
        runBlocking { withTimeout(20_000) { while (attempts.get() < 2) delay(50) } }
        repository.setForeground(false)
        // Leaving the foreground brings the connection to inactive.
        await(repository) { it.connection == "inactive" }
        val stopped = attempts.get()
        delay(2_500)
        // No further attempts arrive during 2.5 s in the background, so retries stop with the
        // foreground.
        assertEquals(stopped, attempts.get())
        relay.close()
    }
}
