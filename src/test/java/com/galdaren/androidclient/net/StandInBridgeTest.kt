/*
 * Runs the client's networking against a StandInHost started on a temporary data file for each
 * test. The first test pairs through ProxyClient and drives a bare BridgeTransport to the live
 * state, including a fast burst of expired events. The second goes through ClientRepository: it
 * reaches live, survives a host restart, exchanges a message and disconnects, and checks the
 * result on both sides. The third checks that malformed, expired and reused pairing links are
 * refused.
 */
package com.galdaren.androidclient.net

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.repository.ClientRepository
import com.galdaren.standin.BridgeSession
import com.galdaren.standin.StandInHost
import galdaren.bridge.v2.GaldarenBridgeV2.EventKind
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StandInBridgeTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var host: StandInHost

    /**
     * Each test gets a fresh host whose data file lives in the rule's temporary folder, so no host
     * state carries between tests. trustInProcess runs before any client connects.
     */
    @Before fun start() { host = StandInHost(File(folder.root, "host-data.json")).start().also { it.trustInProcess() } }
    @After fun stop() = host.stop()

    @Test
    fun pairsAndReachesLive() = runBlocking {
        // Pairing must return credentials whose origin is the host's own origin.
        val credentials = ProxyClient().pair(host.pairingLink(), "Robolectric phone")
        assertEquals(host.origin, credentials.origin)
        val status = MutableStateFlow("")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Only the status callback is observed. Each reported state is written to the flow, so the
        // test can suspend until "live" appears.
        val transport = BridgeTransport(credentials, BridgeStore(RuntimeEnvironment.getApplication(), "standin.db"), ProxyClient(), scope, {}, { state, _ -> status.value = state }, {}, {})
        // Expired events reach the client as a tombstone frame each, here in a burst faster than they are handled: all are taken.
        val past = System.currentTimeMillis() - 1_000
        host.injectEvent(org.json.JSONObject().put("role", "assistant").put("text", "Welcome"))
        // The sixty events have both timestamps in the past, one second apart, with the later one
        // at least a second before now.
        repeat(60) { host.desktop.append(BridgeCrypto.uuid7(), EventKind.EVENT_KIND_MESSAGE_VALUE, past - 1_000, past, org.json.JSONObject()) }
        // FRAME_PAUSE_MILLIS is a shared static. It is set to 0 so the burst is sent back to back,
        // and the finally block restores 50 even when the wait times out, so no other test
        // inherits the change.
        BridgeSession.FRAME_PAUSE_MILLIS = 0
        transport.start()
        try { withTimeout(20_000) { status.first { it == "live" } } } finally { BridgeSession.FRAME_PAUSE_MILLIS = 50 }
        // A round-trip RPC answered by the host shows that the live link carries replies, not just
        // status.
        assertEquals("2.0.34-standin", transport.rpc("app.version.get", org.json.JSONObject()).getString("version"))
        // Stopping the transport and then cancelling its SupervisorJob scope ends the IO
        // coroutines it launched.
        transport.stop(); scope.cancel()
    }

    @Test
    fun repositoryPairsToLiveRecoversFromARestartAndGetsTheHostsReply() = runBlocking {
        val repository = ClientRepository(RuntimeEnvironment.getApplication())
        repository.pair(host.pairingLink())
        repository.setForeground(true)
        // The wait requires both live and a non-null hostHasProAccess, because null would mean the
        // host's subscription is still unknown.
        var state = withTimeout(20_000) { repository.state.first { it.connection == "live" && it.hostHasProAccess != null } }
        assertTrue("terminal" in state.hostCapabilities)
        host.restart()
        // Two waits share one timeout. The connection must first leave live and then return, which
        // proves the repository reconnected after the restart.
        withTimeout(20_000) { repository.state.first { it.connection != "live" }; repository.state.first { it.connection == "live" } }
        repository.send("pack the winter tyres")
        state = withTimeout(20_000) { repository.state.first { s -> s.messages.any { it.role == "assistant" } } }
        // Both messages, the user's and then the host's, end with status delivered.
        assertEquals(listOf("user" to "delivered", "assistant" to "delivered"), state.messages.map { it.role to it.status })
        // desktop.answer gives the reply and suggestions that the host produces for the same text,
        // so the client's last message and followup suggestions must match them.
        val (reply, suggestions) = host.desktop.answer("pack the winter tyres")
        assertEquals(reply, state.messages.last().text)
        assertEquals(suggestions, state.followupSuggestions)
        assertFalse(state.isAssistantWorking)
        // Disconnecting has effects on both sides. Locally it unpairs and deletes the stored
        // credentials, and on the host it marks the only device revoked.
        repository.disconnect()
        assertFalse(repository.state.value.paired)
        assertNull(CredentialStore(RuntimeEnvironment.getApplication()).load())
        assertTrue(host.data().getJSONObject("relay").getJSONArray("devices").getJSONObject(0).getBoolean("revoked"))
    }

    @Test
    fun refusesMalformedExpiredAndReusedLinks() = runBlocking {
        val proxy = ProxyClient()
        // Three refusals are checked. An unreadable link fails with some exception. A link whose
        // expiry is one second in the past fails with IllegalArgumentException. A link that has
        // paired once fails on reuse with safeCode invalid_pairing_code.
        assertTrue(runCatching { proxy.pair("galdaren://pair/v2#not-a-bundle", "phone") }.exceptionOrNull() is Exception)
        assertTrue(runCatching { proxy.pair(host.pairingLink(System.currentTimeMillis() / 1000 - 1), "phone") }.exceptionOrNull() is IllegalArgumentException)
        val link = host.pairingLink()
        proxy.pair(link, "phone")
        assertEquals("invalid_pairing_code", (runCatching { proxy.pair(link, "phone") }.exceptionOrNull() as ProxyHttpException).safeCode)
    }
}
