/*
 * Queues outgoing frames for one WebSocket in two queues with separate budgets and writes them in
 * priority order. Producers call enqueue or send, which reserve budget and wake the writer.
 * writeTo drains the control queue before the data queue, waits for the socket to flush each
 * frame, then releases its budget through complete. close makes later enqueues fail and ends the
 * writer loop.
 */
package com.galdaren.androidclient.net

import galdaren.bridge.v2.GaldarenBridgeV2.FrameType
import java.util.ArrayDeque
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

internal class OutboundFrames {
  private val control = ArrayDeque<Frame>()
  private val data = ArrayDeque<Frame>()
  // Conflated wake-up signal; the writer drains both queues on each signal.
  private val available = Channel<Unit>(Channel.CONFLATED)
  /**
   * Budgets are reserved in tryEnqueue and released only in complete, so they cover both queued
   * and in-flight frames.
   */
  private var controlFrames = 0
  private var controlBytes = 0
  private var dataFrames = 0
  private var dataBytes = 0
  private var closed = false

  /**
   * Fails at once with slow_consumer if the frame's lane budget is full.
   */
  fun enqueue(type: FrameType, bytes: ByteArray) {
    check(tryEnqueue(type, bytes) { true }) { "slow_consumer" }
  }

  /**
   * Retries every 2 ms for up to 10 s; if stillValid returns false, the frame is dropped without
   * using budget.
   */
  suspend fun send(type: FrameType, bytes: ByteArray, stillValid: () -> Boolean = { true }) {
    withTimeoutOrNull(10_000L) {
      while (!tryEnqueue(type, bytes, stillValid)) delay(2L)
      true
    } ?: error("slow_consumer")
  }

  @Synchronized
  private fun tryEnqueue(
    type: FrameType,
    bytes: ByteArray,
    stillValid: () -> Boolean,
  ): Boolean {
    check(!closed) { "connection_lost" }
    // An invalid frame counts as accepted, so send stops retrying.
    if (!stillValid()) return true
    val lane = when (type) {
      FrameType.FRAME_TYPE_HELLO, FrameType.FRAME_TYPE_PING, FrameType.FRAME_TYPE_PONG,
      FrameType.FRAME_TYPE_SYNC_AVAILABLE, FrameType.FRAME_TYPE_EVENT_ACK,
      FrameType.FRAME_TYPE_CURSOR_ACK, FrameType.FRAME_TYPE_RPC_CANCEL,
      FrameType.FRAME_TYPE_ATTACHMENT_REQUEST, FrameType.FRAME_TYPE_ATTACHMENT_ACK,
      FrameType.FRAME_TYPE_ATTACHMENT_CANCEL,
      -> Lane.CONTROL
      FrameType.FRAME_TYPE_SYNC_REQUEST, FrameType.FRAME_TYPE_SYNC_BEGIN,
      FrameType.FRAME_TYPE_SYNC_END,
      -> Lane.ORDERED_CONTROL
      else -> Lane.DATA
    }

    if (lane == Lane.DATA) {
      // The data lane allows 8 frames and 2 MiB, so with 1.5 MiB held a 600 KiB frame waits; a
      // frame over 2 MiB can never fit.
      if (dataFrames >= 8 ||
        dataBytes + bytes.size > 2 * 1024 * 1024
      ) {
        return false
      }
      dataFrames += 1
      dataBytes += bytes.size
    } else {
      // Both control lanes share one budget of 16 frames and 512 KiB.
      if (controlFrames >= 16 ||
        controlBytes + bytes.size > 512 * 1024
      ) {
        return false
      }
      controlFrames += 1
      controlBytes += bytes.size
    }
    // Ordered control frames share the data queue to keep their order relative to data.
    val queue = if (lane == Lane.CONTROL) control else data
    queue.addLast(Frame(lane = lane, bytes = bytes, stillValid = stillValid))
    available.trySend(Unit)
    return true
  }

  /**
   * Control frames always go before queued data and ordered-control frames.
   */
  @Synchronized
  fun next(): Frame? = control.pollFirst() ?: data.pollFirst()

  @Synchronized
  fun complete(frame: Frame) {
    if (frame.lane == Lane.DATA) {
      dataFrames -= 1
      dataBytes -= frame.bytes.size
    } else {
      controlFrames -= 1
      controlBytes -= frame.bytes.size
    }
  }

  @Synchronized
  fun close() {
    closed = true
    available.close()
  }

  suspend fun writeTo(socket: WebSocket) {
    // Ends when close closes the channel; one signal may cover several queued frames.
    for (ignored in available) {
      while (true) {
        val frame = next() ?: break
        // A stale frame is released without being sent.
        if (!frame.stillValid()) {
          complete(frame)
          continue
        }
        check(socket.send(frame.bytes.toByteString())) { "connection_lost" }
        // Wait until the socket has flushed its buffer before releasing the frame's budget.
        withTimeoutOrNull(10_000L) {
          while (socket.queueSize() > 0L) delay(2L)
          true
        } ?: error("slow_consumer")
        complete(frame)
      }
    }
  }

  enum class Lane { CONTROL, ORDERED_CONTROL, DATA }

  data class Frame(
    val lane: Lane,
    val bytes: ByteArray,
    val stillValid: () -> Boolean,
  )
}
