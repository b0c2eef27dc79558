// Stand-in for the relay and the desktop host, which can't be had here; test sources only.
// One client's bridge WebSocket: Hello -> Ready -> PeerStatus in the clear, then frames sealed with
// the app's own BridgeCrypto ("mac-to-client" out, "client-to-mac" in): sync with reset, batches
// and end, SyncAvailable, EventAck, RPC responses and assistant stream updates; attachment frames
// are HostFiles' (it resends its offers to each new connection). Frames go out one
// at a time, FRAME_PAUSE_MILLIS apart.
package com.galdaren.standin

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.google.protobuf.ByteString
import com.google.protobuf.MessageLite
import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamUpdate
import galdaren.bridge.v2.GaldarenBridgeV2.BridgeEvent
import galdaren.bridge.v2.GaldarenBridgeV2.CryptoHeader
import galdaren.bridge.v2.GaldarenBridgeV2.Envelope
import galdaren.bridge.v2.GaldarenBridgeV2.ErrorCode
import galdaren.bridge.v2.GaldarenBridgeV2.EventAck
import galdaren.bridge.v2.GaldarenBridgeV2.FrameType
import galdaren.bridge.v2.GaldarenBridgeV2.Hello
import galdaren.bridge.v2.GaldarenBridgeV2.PeerAvailability
import galdaren.bridge.v2.GaldarenBridgeV2.PeerStatus
import galdaren.bridge.v2.GaldarenBridgeV2.ProtocolError
import galdaren.bridge.v2.GaldarenBridgeV2.RPCRequest
import galdaren.bridge.v2.GaldarenBridgeV2.Ready
import galdaren.bridge.v2.GaldarenBridgeV2.SequenceTombstone
import galdaren.bridge.v2.GaldarenBridgeV2.SyncAvailable
import galdaren.bridge.v2.GaldarenBridgeV2.SyncBatch
import galdaren.bridge.v2.GaldarenBridgeV2.SyncBegin
import galdaren.bridge.v2.GaldarenBridgeV2.SyncEnd
import galdaren.bridge.v2.GaldarenBridgeV2.SyncRequest
import galdaren.bridge.v2.GaldarenBridgeV2.TombstoneReason
import java.util.concurrent.Executors
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

internal class BridgeSession(private val host: StandInHost) : WebSocketListener() {
    private var socket: WebSocket? = null
    private val outbox = Executors.newSingleThreadExecutor { Thread(it, "standin-outbox").apply { isDaemon = true } }
    @Volatile var deviceId: String? = null
        private set
    private var generation = 0L
    private var keyId = ""
    private var root = ByteArray(0)

    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
    override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
        try { receive(Envelope.parseFrom(bytes.toByteArray())) } catch (failure: Exception) {
            System.err.println("stand-in: closing bridge session: $failure"); close()
        }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = close()
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = close()

    fun close() { host.sessions.remove(this); outbox.shutdownNow(); runCatching { socket?.close(1001, null) } }

    private fun receive(envelope: Envelope) {
        if (deviceId == null) { require(envelope.frameType == FrameType.FRAME_TYPE_HELLO); hello(envelope); return }
        when (envelope.frameType) {
            FrameType.FRAME_TYPE_SYNC_REQUEST -> sync(SyncRequest.parseFrom(open(envelope)))
            FrameType.FRAME_TYPE_EVENT -> {
                val event = BridgeEvent.parseFrom(open(envelope))
                require(event.eventId == envelope.objectId)
                sendSealed(FrameType.FRAME_TYPE_EVENT_ACK, envelope.objectId, EventAck.newBuilder().setStreamEpoch(envelope.streamEpoch).setEventId(event.eventId).build(), envelope.streamEpoch)
                host.submit(event, deviceId!!)
            }
            FrameType.FRAME_TYPE_RPC_REQUEST -> {
                val request = RPCRequest.parseFrom(open(envelope))
                require(request.rpcId == envelope.objectId)
                sendSealed(FrameType.FRAME_TYPE_RPC_RESPONSE, request.rpcId, host.answer(request))
            }
            FrameType.FRAME_TYPE_CURSOR_ACK, FrameType.FRAME_TYPE_RPC_CANCEL -> open(envelope)
            in HostFiles.FRAMES -> host.files.receive(this, envelope, open(envelope))
            // Pongs need no answer from this stand-in.
            else -> {}
        }
    }

    private fun hello(envelope: Envelope) {
        val hello = Hello.parseFrom(envelope.body)
        val device = synchronized(host.desktop) { host.redeem(hello.connectionToken) }
        if (device == null || hello.protocolVersion != 2 || envelope.desktopId != host.desktop.desktopId || envelope.peerId != device.getString("device_id")) {
            send(clear(FrameType.FRAME_TYPE_ERROR, ProtocolError.newBuilder().setCode(ErrorCode.ERROR_CODE_TOKEN_INVALID).build(), envelope.peerId))
            outbox.execute { socket?.close(1008, "token_invalid") }
            return
        }
        keyId = device.getString("key_id"); root = BridgeCrypto.unbase64(device.getString("root"))
        generation = host.nextGeneration(); deviceId = device.getString("device_id")
        send(clear(FrameType.FRAME_TYPE_READY, Ready.newBuilder().setConnectionGeneration(generation)
            .addAllAcceptedCapabilities(listOf("sync_v2", "sync_available_v1", "android_client_v1", "attachment_v2")).build()))
        send(peerStatus(PeerAvailability.PEER_AVAILABILITY_ONLINE))
        host.sessions += this
        host.files.resume(this)
    }

    fun revoke() { send(peerStatus(PeerAvailability.PEER_AVAILABILITY_REVOKED)); outbox.execute { close() } }

    private fun peerStatus(availability: PeerAvailability) = clear(FrameType.FRAME_TYPE_PEER_STATUS, PeerStatus.newBuilder()
        .setGeneration(host.hostGeneration).setAvailability(availability)
        .addAllAcceptedCapabilities(listOf("sync_available_v1", "assistant_stream_v1", "attachment_v2", "subscription_status_v1")).build())

    private fun clear(type: FrameType, body: MessageLite, peer: String = deviceId!!) = Envelope.newBuilder().setVersion(2).setFrameType(type)
        .setConnectionGeneration(generation).setDesktopId(host.desktop.desktopId).setPeerId(peer).setBody(body.toByteString()).build()

    private fun open(envelope: Envelope): ByteArray {
        require(envelope.connectionGeneration == generation && envelope.crypto.keyId == keyId)
        return BridgeCrypto.open(root, envelope, "client-to-mac")
    }

    private fun envelope(type: FrameType, id: ByteString, epoch: ByteString, sequence: Long = 0, revision: Int = 0, index: Int = 0) = Envelope.newBuilder()
        .setVersion(2).setFrameType(type).setConnectionGeneration(host.hostGeneration).setDesktopId(host.desktop.desktopId).setPeerId(deviceId!!)
        .setStreamEpoch(epoch).setObjectId(id).setSequence(sequence).setFlags(revision).setChunkIndex(index)
        .setCrypto(CryptoHeader.newBuilder().setKeyId(keyId).setCryptoVersion(2)).build()

    internal fun sendSealed(type: FrameType, id: ByteString, body: MessageLite, epoch: ByteString = hostEpoch(), sequence: Long = 0, revision: Int = 0, index: Int = 0) =
        send(BridgeCrypto.seal(root, envelope(type, id, epoch, sequence, revision, index), body.toByteArray(), "mac-to-client"))

    private fun send(envelope: Envelope) = runCatching {
        outbox.execute { socket?.send(envelope.toByteArray().toByteString()); runCatching { Thread.sleep(FRAME_PAUSE_MILLIS) } }
    }

    private fun hostEpoch() = ByteString.copyFrom(BridgeCrypto.uuidBytes(host.desktop.epoch()))

    fun syncAvailable() {
        val epoch = hostEpoch(); val highest = synchronized(host.desktop) { host.desktop.events().lastOrNull()?.getLong("sequence") ?: 0L }
        sendSealed(FrameType.FRAME_TYPE_SYNC_AVAILABLE, epoch, SyncAvailable.newBuilder().setStreamEpoch(epoch).setSequenceWatermark(highest).build(), epoch, highest)
    }

    fun streamUpdate(update: AssistantStreamUpdate) = sendSealed(FrameType.FRAME_TYPE_ASSISTANT_STREAM_UPDATE, update.messageId, update, sequence = update.updateSequence)

    // A client on another epoch is told to reset to the host's epoch, at the watermark just before
    // the host's oldest live event; otherwise it gets the events after its cursor (at most 100 and
    // about 384 KiB per batch, expired ones as tombstones) and SyncEnd at the host's highest.
    private fun sync(request: SyncRequest): Unit = synchronized(host.desktop) {
        val epoch = hostEpoch(); val snapshot = ByteString.copyFrom(BridgeCrypto.randomBytes(16))
        val now = System.currentTimeMillis(); val events = host.desktop.events()
        val highest = events.lastOrNull()?.getLong("sequence") ?: 0L
        if (request.streamEpoch != epoch) {
            val watermark = (events.firstOrNull { it.getLong("expires") > now }?.getLong("sequence") ?: (highest + 1)) - 1
            sendSealed(FrameType.FRAME_TYPE_SYNC_BEGIN, epoch, SyncBegin.newBuilder().setStreamEpoch(epoch).setSnapshotId(snapshot).setSnapshotWatermark(watermark).setResetRequired(true).build())
            sendSealed(FrameType.FRAME_TYPE_SYNC_END, epoch, SyncEnd.newBuilder().setStreamEpoch(epoch).setSnapshotId(snapshot).setSnapshotWatermark(watermark).setHighestSequence(watermark).build())
            return
        }
        sendSealed(FrameType.FRAME_TYPE_SYNC_BEGIN, epoch, SyncBegin.newBuilder().setStreamEpoch(epoch).setSnapshotId(snapshot).setSnapshotWatermark(highest).build())
        val batch = SyncBatch.newBuilder().setStreamEpoch(epoch).setSnapshotId(snapshot).setSnapshotWatermark(highest)
        var last = request.afterSequence; var bytes = 0
        for (event in events.filter { it.getLong("sequence") > request.afterSequence }.take(request.maxEvents.coerceIn(1, 100))) {
            if (bytes > 384 * 1024) break
            val sequence = event.getLong("sequence"); val id = ByteString.copyFrom(BridgeCrypto.uuidBytes(event.getString("id")))
            last = sequence
            if (event.getLong("expires") <= now) {
                sendSealed(FrameType.FRAME_TYPE_SEQUENCE_TOMBSTONE, id, SequenceTombstone.newBuilder().setStreamEpoch(epoch).setEventId(id)
                    .setSequence(sequence).setReason(TombstoneReason.TOMBSTONE_REASON_EXPIRED).build(), epoch, sequence)
                continue
            }
            val bridgeEvent = BridgeEvent.newBuilder().setEventId(id).setKindValue(event.getInt("kind")).setRevision(event.getInt("revision"))
                .setCreatedAtUnixMs(event.getLong("created")).setExpiresAtUnixMs(event.getLong("expires"))
                .setContent(ByteString.copyFromUtf8(event.getString("content"))).build()
            val sealedEvent = BridgeCrypto.seal(root, envelope(FrameType.FRAME_TYPE_EVENT, id, epoch, sequence, bridgeEvent.revision), bridgeEvent.toByteArray(), "mac-to-client")
            batch.addEvents(SyncBatch.Event.newBuilder().setSequence(sequence).setEventId(id).setKind(bridgeEvent.kind).setRevision(bridgeEvent.revision)
                .setCrypto(sealedEvent.crypto).setCiphertext(sealedEvent.body))
            bytes += sealedEvent.body.size()
        }
        if (batch.eventsCount > 0) sendSealed(FrameType.FRAME_TYPE_SYNC_BATCH, epoch, batch.build())
        sendSealed(FrameType.FRAME_TYPE_SYNC_END, epoch, SyncEnd.newBuilder().setStreamEpoch(epoch).setSnapshotId(snapshot).setSnapshotWatermark(highest)
            .setHighestSequence(highest).setHasMore(last < highest).build())
        Unit
    }

    companion object {
        // Frames leave one at a time, this far apart (0: as fast as the socket takes them).
        var FRAME_PAUSE_MILLIS = 50L
    }
}
