/*
 * Exercises OutboundFrames, the outbound queue. It sorts frames into CONTROL, DATA and
 * ORDERED_CONTROL lanes, each with its own frame and byte budget. It also exercises
 * BridgeTransport.writeFrames, which drains that queue to a WebSocket. enqueue throws
 * slow_consumer when a lane is over budget and connection_lost once the queue is closed. next
 * hands frames out in lane priority order, and complete returns a frame's share of the budget. The
 * second test runs writeFrames in a coroutine while frames are still being added, then closes the
 * queue so the writer returns.
 */
package com.galdaren.androidclient.net

import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.Credentials
import galdaren.bridge.v2.GaldarenBridgeV2.FrameType
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutboundFramesTest {
    /**
     * Asserts that the block throws IllegalStateException with the message slow_consumer, which is
     * the queue's over-budget signal.
     */
    private fun slow(block: () -> Unit) = assertEquals("slow_consumer", assertThrows(IllegalStateException::class.java, block).message)

    @Test
    fun lanesKeepTheirOwnFrameAndByteBudgets() {
        val frames = OutboundFrames()
        // Eight one-byte events fill the data lane's frame count. The refused ninth frame is an
        // RPC request, which shows that RPC requests travel in the data lane too.
        repeat(8) { frames.enqueue(FrameType.FRAME_TYPE_EVENT, ByteArray(1)) }
        slow { frames.enqueue(FrameType.FRAME_TYPE_RPC_REQUEST, ByteArray(1)) }
        // Both control lanes share 16 frames; a full data lane does not block them.
        repeat(10) { frames.enqueue(FrameType.FRAME_TYPE_PING, ByteArray(1)) }
        // The order check below shows where these frames go: pings land in CONTROL and sync
        // requests in ORDERED_CONTROL. Ten plus six reaches the shared limit, so a cursor ack as
        // the seventeenth control frame is refused.
        repeat(6) { frames.enqueue(FrameType.FRAME_TYPE_SYNC_REQUEST, ByteArray(1)) }
        slow { frames.enqueue(FrameType.FRAME_TYPE_CURSOR_ACK, ByteArray(1)) }
        // An already invalid frame is handled without budget.
        runBlocking { frames.send(FrameType.FRAME_TYPE_CURSOR_ACK, ByteArray(1)) { false } }
        // Control first; ordered control stays behind the data queued before it.
        val order = generateSequence { frames.next() }.toList()
        // The pings come out first, then the eight events, then the six sync requests. The sync
        // requests were queued after the events and so wait behind them.
        assertEquals(List(10) { OutboundFrames.Lane.CONTROL } + List(8) { OutboundFrames.Lane.DATA } + List(6) { OutboundFrames.Lane.ORDERED_CONTROL }, order.map { it.lane })
        // Completing one control frame and one data frame frees exactly one slot in each lane. A
        // pong and an event are then accepted, although both lanes were full a moment before.
        frames.complete(order[0]); frames.enqueue(FrameType.FRAME_TYPE_PONG, ByteArray(1))
        frames.complete(order[10]); frames.enqueue(FrameType.FRAME_TYPE_EVENT, ByteArray(1))

        val bytes = OutboundFrames()
        // A single 2 MiB event fills the data lane's byte budget, so even one more byte of event
        // is refused. A 512 KiB event ack is still accepted, after which a one-byte sync end is
        // refused.
        bytes.enqueue(FrameType.FRAME_TYPE_EVENT, ByteArray(2 * 1024 * 1024))
        slow { bytes.enqueue(FrameType.FRAME_TYPE_EVENT, ByteArray(1)) }
        bytes.enqueue(FrameType.FRAME_TYPE_EVENT_ACK, ByteArray(512 * 1024))
        slow { bytes.enqueue(FrameType.FRAME_TYPE_SYNC_END, ByteArray(1)) }
        // After close, every enqueue fails with connection_lost, even a zero-byte ping.
        bytes.close()
        assertEquals("connection_lost", assertThrows(IllegalStateException::class.java) { bytes.enqueue(FrameType.FRAME_TYPE_PING, ByteArray(0)) }.message)
    }

    @Test
    fun transportWritesQueuedFramesToItsSocketAndReleasesBudget() = runBlocking {
        // The socket records every binary frame as UTF-8 text and reports success. Text sends
        // return false, and close and cancel do nothing.
        val sent = mutableListOf<String>()
        val socket = object : WebSocket {
            override fun request() = Request.Builder().url("https://relay.example").build()
            override fun queueSize() = 0L
            override fun send(text: String) = false
            override fun send(bytes: ByteString) = sent.add(bytes.utf8())
            override fun close(code: Int, reason: String?) = true
            override fun cancel() {}
        }
        val credentials = Credentials("https://relay.example", "t", "desk", "7", "k1", ByteArray(32), "phone")
        // All of the transport's callbacks are no-ops, and the test's own coroutine serves as its
        // scope.
        val transport = BridgeTransport(credentials, BridgeStore(RuntimeEnvironment.getApplication(), "writer.db"), ProxyClient(), this, {}, { _, _ -> }, {}, {})
        // Before a socket is assigned, writeFrames fails at once with connection_lost.
        assertEquals("connection_lost", assertThrows(IllegalStateException::class.java) { runBlocking { transport.writeFrames(OutboundFrames()) } }.message)
        transport.socket = socket
        val frames = OutboundFrames()
        repeat(8) { frames.enqueue(FrameType.FRAME_TYPE_EVENT, "data".toByteArray()) }
        frames.enqueue(FrameType.FRAME_TYPE_PING, "ping".toByteArray())
        // writeFrames runs in its own coroutine while a further event is still being sent into the
        // queue. Closing the queue is what lets writeFrames return, so join finishes.
        val writer = launch { transport.writeFrames(frames) }
        frames.send(FrameType.FRAME_TYPE_EVENT, "later".toByteArray())
        frames.close(); writer.join()
        // The ping was queued after eight events but is written first, and the event sent later
        // comes last. The socket therefore sees lane priority, not enqueue order.
        assertEquals(listOf("ping") + List(8) { "data" } + "later", sent)
    }
}
