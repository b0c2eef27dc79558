/*
 * Exercises BridgeStore on a database in the Robolectric application: the event cursor and
 * immutability rules, the states of outgoing events, and stored RPC requests with deadlines,
 * cancellation and a refused secret method. Events are built from a numbered UUID-shaped id, so
 * each sequence number maps to one event id. failure checks both the exception type and its
 * message.
 */
package com.galdaren.androidclient.data

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.google.protobuf.ByteString
import galdaren.bridge.v2.GaldarenBridgeV2.BridgeEvent
import galdaren.bridge.v2.GaldarenBridgeV2.EventKind
import galdaren.bridge.v2.GaldarenBridgeV2.RPCRequest
import galdaren.bridge.v2.GaldarenBridgeV2.RPCResponse
import galdaren.bridge.v2.GaldarenBridgeV2.RPCState
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BridgeStoreTest {
    private val store = BridgeStore(RuntimeEnvironment.getApplication(), "store-test.db")
    /**
     * The number is padded to twelve digits to fill the last UUID group, so id(7) ends in
     * 000000000007.
     */
    private fun id(n: Int) = "00000000-0000-4000-8000-%012d".format(n)
    private fun event(n: Int, text: String = "m$n") = BridgeEvent.newBuilder().setEventId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id(n))))
        .setKind(EventKind.EVENT_KIND_SUBMISSION).setExpiresAtUnixMs(Long.MAX_VALUE).setContent(ByteString.copyFromUtf8(text)).build()
    private fun failure(message: String, block: () -> Unit) = assertEquals(message, assertThrows(IllegalArgumentException::class.java, block).message)

    @Test
    fun cursorAdvancesOverGaplessRunsAndEventsAreImmutable() {
        val epoch = store.cursor().epoch
        // A fresh store reports contiguous sequence 0 and nothing waiting.
        assertEquals(CursorState(epoch, 0, emptyList()), store.cursor())
        assertTrue(store.commitEvent(epoch, 1, event(1)))
        assertTrue(store.commitEvent(epoch, 3, event(3)))
        assertTrue(store.commitEvent(epoch, 5, event(5)))
        // With 1, 3 and 5 stored, the gapless run ends at 1, and 3 and 5 wait beyond the gap at 2.
        assertEquals(CursorState(epoch, 1, listOf(3L, 5L)), store.cursor())
        assertTrue(store.commitTombstone(epoch, 2, id(2)))
        // A tombstone fills sequence 2 like an event, so the run reaches 3 and only 5 still waits.
        assertEquals(CursorState(epoch, 3, listOf(5L)), store.cursor())
        // Exact replays are no-ops; any other reuse of a sequence is refused.
        assertFalse(store.commitEvent(epoch, 1, event(1)) || store.commitTombstone(epoch, 2, id(2)))
        failure("immutable_event_changed") { store.commitEvent(epoch, 1, event(1, "edited")) }
        failure("sequence_identity_mismatch") { store.commitTombstone(epoch, 1, id(1)) }
        failure("sequence_identity_mismatch") { store.commitEvent(epoch, 3, event(4)) }
        // A different epoch is refused even for a sequence not yet used.
        failure("stream_epoch_mismatch") { store.commitEvent(UUID.randomUUID().toString(), 4, event(4)) }
        // history holds only events, in sequence order; the tombstone at 2 does not appear.
        assertEquals(listOf(1, 3, 5).map(::event), store.history())

        val next = UUID.randomUUID().toString()
        // After resetBoundary the new epoch counts from 10, so 12 arriving before 11 waits until
        // 11 closes the gap.
        store.resetBoundary(next, 10)
        assertTrue(store.commitEvent(next, 12, event(12)) && store.commitEvent(next, 11, event(11)))
        assertEquals(CursorState(next, 12, emptyList()), store.cursor())
        store.clearAll()
        // clearAll starts a new epoch.
        assertNotEquals(next, store.cursor().epoch)
    }

    @Test
    fun outgoingStatesOnlyMoveForward() {
        store.enqueue(event(1), null); store.enqueue(event(2), "session")
        // accepted does not fall back to failed, while failed may return to pending, as the second
        // pair shows.
        store.markOutgoing(id(1), "accepted"); store.markOutgoing(id(1), "failed")
        store.markOutgoing(id(2), "failed"); store.markOutgoing(id(2), "pending")
        assertEquals(listOf("accepted", "pending"), store.outgoing().map { it.state })
        // The host's copy of the event arriving through sync marks it delivered, and delivered is final.
        store.commitEvent(store.cursor().epoch, 1, event(1))
        store.markOutgoing(id(1), "pending")
        assertEquals(listOf(id(1) to "delivered", id(2) to "pending"), store.outgoing().map { it.id to it.state })
        // sessionId keeps whatever enqueue was given, null or a string.
        assertEquals(listOf(5 to null, 5 to "session"), store.outgoing().map { it.type to it.sessionId })
    }

    @Test
    fun storedRpcsStayPendingUntilFinalAndCancelWins() {
        val request = RPCRequest.newBuilder().setRpcId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id(7)))).setMethod("projects.list")
            .setDeadlineUnixMs(2_000).setPayload(ByteString.copyFromUtf8("{}")).build()
        store.saveRpc(request)
        // A settings.secret.get request is refused with the message secret_rpc_must_not_persist.
        failure("secret_rpc_must_not_persist") { store.saveRpc(request.toBuilder().setMethod("settings.secret.get").build()) }
        // Deadline 2_000 is exclusive: the request is pending at 1_999 and gone at 2_000.
        assertEquals(listOf(request), store.pendingRpcs(1_999))
        assertEquals(emptyList<RPCRequest>(), store.pendingRpcs(2_000))
        store.cancelRpc(id(7))
        store.completeRpc(RPCResponse.newBuilder().setRpcId(request.rpcId).setState(RPCState.RPC_STATE_COMPLETED).build())
        // Completing after a cancel leaves the cancel flag set, and the request is no longer
        // pending at any time.
        assertTrue(store.isRpcCancelled(id(7)))
        assertEquals(emptyList<RPCRequest>(), store.pendingRpcs(0))
    }
}
