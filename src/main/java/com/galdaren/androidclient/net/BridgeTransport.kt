/*
 * Runs one client session over a WebSocket bridge. It fetches a token, opens the socket, sends a
 * cleartext Hello, and then handles each incoming envelope in order on a single read loop, which
 * checks the envelope and dispatches it by frame type. A connection moves through these stages:
 * the relay's Ready sets generation; an online PeerStatus sets hostGeneration and starts a sync;
 * SyncBegin, SyncBatch and SyncEnd follow; once nothing is left to fetch, the session is live and
 * flush sends queued events and stored RPCs. rpc() registers a deferred in waiting, and receive
 * completes it when a terminal RPCResponse arrives. Outgoing frames pass through OutboundFrames
 * with a check that runs at write time.
 */
package com.galdaren.androidclient.net

import galdaren.bridge.v2.GaldarenBridgeV2
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.Credentials
import com.google.protobuf.ByteString
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor callbacks report to the caller: changed runs after store commits or state marks,
 * status gets a status string with the peer capabilities, stream gets each accepted assistant
 * update or null to clear all, and applicationResponse gets every completed RPC result that parses
 * as a JSON object.
 */
class BridgeTransport(
    private val credentials: Credentials,
    private val store: BridgeStore,
    private val proxy: ProxyClient,
    private val scope: CoroutineScope,
    private val changed: suspend () -> Unit,
    private val status: (String, Set<String>) -> Unit,
    private val stream: (GaldarenBridgeV2.AssistantStreamUpdate?) -> Unit,
    private val applicationResponse: (JSONObject) -> Unit,
    private val widgetCommitted: suspend () -> Unit = {},
) {
    // Cancelled on stop, on reset and whenever a send fails, which ends the read loop of the
    // current session.
    internal var socket: WebSocket? = null
    // The write queue of the current connection, replaced in each session and closed in reset;
    // while it is null, sendBytes throws connection_lost.
    @Volatile private var outbound: OutboundFrames? = null
    private var job: Job? = null
    // Relay connection generation taken from Ready; 0 means no Ready has arrived yet. It is
    // stamped on every outgoing envelope.
    @Volatile private var generation = 0L
    // Peer generation from the last online PeerStatus; 0 means the peer is offline, so
    // sendEncrypted refuses and open rejects every encrypted frame.
    @Volatile private var hostGeneration = 0L
    // Highest PeerStatus generation seen so far; a status with a lower generation is ignored,
    // while an equal one is still processed.
    private var highestHostGeneration = 0L
    @Volatile private var relayCaps: Set<String> = emptySet()
    @Volatile private var peerCaps: Set<String> = emptySet()
    // True only after a SyncEnd that leaves nothing to fetch, until the peer changes or reset
    // runs; rpc waits on it, and flush and the heartbeat check it.
    private val ready = MutableStateFlow(false)
    private var lastReceived = 0L
    // True while a SyncRequest is outstanding; a sync() call made meanwhile only sets syncDirty,
    // and SyncEnd then requests again instead of going live.
    private var syncing = false
    private var syncDirty = false
    // The SyncBegin of the running sync; batches and the end frame must match its epoch, snapshot
    // id and watermark.
    private var syncBegin: GaldarenBridgeV2.SyncBegin? = null
    // Epoch string sent in the last SyncRequest; a SyncBegin without resetRequired must echo it.
    private var requestedEpoch = ""
    // Deferreds of rpc() calls, keyed by RPC id string, completed by a terminal RPCResponse.
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<GaldarenBridgeV2.RPCResponse>>()
    // RPCs that are not saved in the store; reset fails their waiters with connection_lost.
    private val ephemeral = ConcurrentHashMap.newKeySet<String>()
    // Responses to these ids are dropped, and their outgoing frames are discarded at write time.
    private val cancelledRpcs = ConcurrentHashMap.newKeySet<String>()
    // Maps an RPC id to the (generation, hostGeneration) pair at send time; its frame is written
    // only while both still match and the session is live.
    private val liveOnlyRpcs = ConcurrentHashMap<String, Pair<Long, Long>>()
    // Token that start() hands to the launched coroutine; stop() clears it, so a session that has
    // not begun running never starts.
    private var runIdentity: Any? = null
    // Last send time per event or RPC id; flush skips any id sent less than 10 000 ms ago.
    private val sentTimes = ConcurrentHashMap<String, Long>()
    // When non-null, start reports it instead of connecting, and rpc throws a ConnectionFailure
    // carrying it.
    @Volatile private var terminalStatus: String? = null
    // Latest accepted assistant stream update per message id, used to drop stale updates; cleared
    // whenever the peer state changes.
    private val streamSequences = linkedMapOf<String, GaldarenBridgeV2.AssistantStreamUpdate>()
    // Id of the capabilities discovery RPC sent when the peer comes online; its response only
    // reaches applicationResponse.
    private var discoveryId = ""
    // Receives an attachment envelope together with its decrypted body.
    var attachmentFrame: suspend (GaldarenBridgeV2.Envelope, ByteArray) -> Unit = { _, _ -> }
    // Called after a new peer generation has been set up and a sync has been requested.
    var resumeAttachments: suspend () -> Unit = {}
    // Filter applied in flush; an event rejected here stays pending and is checked again on the
    // next flush.
    var canSendEvent: (GaldarenBridgeV2.BridgeEvent) -> Boolean = { true }

    // Does nothing while a job is active. Each launch gets a fresh identity object, and the
    // coroutine runs session only if that identity is still current when it starts on the IO
    // dispatcher.
    @Synchronized
    fun start() {
        terminalStatus?.let { status(it, emptySet()); return }
        if (job?.isActive == true) return
        val identity = Any()
        runIdentity = identity
        job = scope.launch(Dispatchers.IO) { if (runIdentity === identity) session() }
    }

    // Clears runIdentity first, so a launched but not yet started session is skipped. It then
    // cancels the job and socket, clears all connection state and reports the terminal status or
    // "inactive".
    @Synchronized
    fun stop() {
        runIdentity = null
        job?.cancel(); job = null; socket?.cancel(); reset(); status(terminalStatus ?: "inactive", emptySet())
    }

    // Fails only the waiters of ephemeral RPCs; the waiters of stored RPCs are not completed here
    // and stay in waiting until their rpc() call ends.
    private fun reset() {
        outbound?.close(); outbound = null; socket?.cancel(); socket = null
        generation = 0; hostGeneration = 0; highestHostGeneration = 0
        relayCaps = emptySet(); peerCaps = emptySet(); ready.value = false
        syncing = false; syncDirty = false; syncBegin = null
        // stream(null) tells the observer to drop every partial assistant message.
        streamSequences.clear(); stream(null); sentTimes.clear()
        // The id set is copied first, so removing from waiting does not race the iteration.
        ephemeral.toList().forEach { waiting.remove(it)?.completeExceptionally(IllegalStateException("connection_lost")) }
        ephemeral.clear(); cancelledRpcs.clear(); liveOnlyRpcs.clear()
    }

    // coroutineScope makes the writer and the heartbeat children of the session. When the frame
    // loop ends or receive throws, the finally block stops them, and the exception ends the job.
    // Steps run in this order: token, socket, open wait, writer, Hello, heartbeat, then the read
    // loop.
    private suspend fun session() = coroutineScope {
        status("bootstrapping", emptySet())
        val token = proxy.token(credentials, capabilities)
        // Unlimited capacity lets trySend from OkHttp's listener thread queue every frame instead
        // of dropping it.
        val frames = Channel<ByteArray>(Channel.UNLIMITED)
        val opened = CompletableDeferred<Unit>()
        val request = Request.Builder()
            .url(credentials.origin.replaceFirst("https://", "wss://").trimEnd('/') + "/v2/bridge/connect")
            .header("Sec-WebSocket-Protocol", "galdaren.bridge.v2")
            .header("Cache-Control", "no-store")
            .build()
        status("connecting", emptySet())
        socket = proxy.http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }
            override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) { frames.trySend(bytes.toByteArray()) }
            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                // A failure closes the channel with its cause, so the read loop rethrows it;
                // onClosed closes the channel normally, so the loop just ends. Completing opened
                // after it has already completed has no effect.
                opened.completeExceptionally(throwable)
                frames.close(throwable)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                opened.completeExceptionally(IllegalStateException("connection_lost"))
                frames.close()
            }
        })
        // If the socket has not opened within 10 000 ms, this throws a
        // TimeoutCancellationException out of session.
        withTimeout(10_000) { opened.await() }
        // A new queue for each session, published through outbound so that sendBytes writes to
        // this connection.
        val currentOutbound = OutboundFrames().also { outbound = it }
        val writer = launch { writeFrames(currentOutbound) }
        status("authenticating", emptySet())
        val hello = GaldarenBridgeV2.Hello.newBuilder()
            .setConnectionToken(token).setProtocolVersion(2)
            .setRole(GaldarenBridgeV2.Role.ROLE_NATIVE_IOS).setClientVersion("2.0.34")
            .addAllCapabilities(capabilities).build()
        // The Hello goes in the clear because no peer keys or host generation exist yet.
        sendClear(GaldarenBridgeV2.FrameType.FRAME_TYPE_HELLO, hello.toByteArray())
        lastReceived = System.currentTimeMillis()
        // Every 10 000 ms, while live, it resends the cursor position and retries flush, which
        // resends any item older than 10 000 ms.
        val heartbeat = launch {
            while (true) {
                delay(10_000)
                if (ready.value) {
                    cursorAck()
                    flush()
                }
            }
        }
        try {
            // An envelope that fails to parse, or any failed check in receive, throws here and
            // ends the session.
            for (bytes in frames) { receive(GaldarenBridgeV2.Envelope.parseFrom(bytes)); lastReceived = System.currentTimeMillis() }
        } finally { heartbeat.cancel(); writer.cancel(); currentOutbound.close(); frames.cancel() }
    }

    // Serializes the envelope and rejects it if it exceeds MAX_FRAME. Any exception, including a
    // missing queue, cancels the socket, so a failed send also tears down the session.
    private suspend fun sendBytes(envelope: GaldarenBridgeV2.Envelope) {
        val body = envelope.toByteArray(); require(body.size <= BridgeCrypto.MAX_FRAME)
        // For RPC requests, the object id carries the RPC id, so the id string is recovered from
        // it.
        val rpcId = if (envelope.frameType == GaldarenBridgeV2.FrameType.FRAME_TYPE_RPC_REQUEST) BridgeCrypto.uuid(envelope.objectId.toByteArray()) else null
        // Frame type values 40 to 44 are treated as attachment frames, so they need the attachment
        // capability when they are written.
        val isAttachment = envelope.frameTypeValue in 40..44
        // Captured at enqueue time, so the generations are compared with those in force when rpc()
        // sent the frame.
        val liveIdentity = rpcId?.let { liveOnlyRpcs[it] }
        try {
            // The frame is dropped when it is written if its RPC was cancelled or its connection is no longer current.
            outbound?.send(envelope.frameType, body) {
                // For non-RPC frames the left side is null, and `!= false` lets them pass.
                rpcId?.let { !cancelledRpcs.contains(it) && !store.isRpcCancelled(it) } != false &&
                (!isAttachment || supportsAttachments()) &&
                (liveIdentity == null || (ready.value && generation == liveIdentity.first && hostGeneration == liveIdentity.second))
            } ?: throw IllegalStateException("connection_lost")
        } catch (failure: Exception) {
            socket?.cancel()
            throw failure
        }
    }

    // Builds an unencrypted envelope stamped with the current relay generation; it is used for
    // Hello and Pong.
    private suspend fun sendClear(type: GaldarenBridgeV2.FrameType, body: ByteArray) = sendBytes(
        GaldarenBridgeV2.Envelope.newBuilder().setVersion(2).setFrameType(type).setDesktopId(credentials.desktopId).setPeerId(credentials.peerId)
            .setConnectionGeneration(generation).setBody(ByteString.copyFrom(body)).build())

    // Refuses unless both the relay and the peer generations are set. The default epoch is read
    // from the store cursor on each call; revision goes into flags and index into chunkIndex
    // before BridgeCrypto.seal processes the envelope and body with credentials.root.
    suspend fun sendEncrypted(type: GaldarenBridgeV2.FrameType, id: ByteArray, body: ByteArray, sequence: Long = 0, revision: Int = 0, index: Int = 0, epoch: ByteArray = BridgeCrypto.uuidBytes(store.cursor().epoch)) {
        if (generation <= 0 || hostGeneration <= 0) throw IllegalStateException("host_offline")
        val envelope = GaldarenBridgeV2.Envelope.newBuilder().setVersion(2).setFrameType(type)
            .setConnectionGeneration(generation).setDesktopId(credentials.desktopId).setPeerId(credentials.peerId)
            .setStreamEpoch(ByteString.copyFrom(epoch)).setObjectId(ByteString.copyFrom(id))
            .setSequence(sequence).setFlags(revision).setChunkIndex(index)
            .setCrypto(GaldarenBridgeV2.CryptoHeader.newBuilder().setKeyId(credentials.keyId).setCryptoVersion(2)).build()
        sendBytes(BridgeCrypto.seal(credentials.root, envelope, body))
    }

    // True only when both generations are set and both the relay and the peer accepted
    // attachment_v2.
    fun supportsAttachments(): Boolean =
        generation > 0 && hostGeneration > 0 && relayCaps.contains("attachment_v2") &&
            peerCaps.contains("attachment_v2")

    fun requireAttachmentCapability() {
        check(supportsAttachments()) { "attachment_peer_incompatible" }
    }

    // Only envelopes stamped with the current host generation are opened; the key is chosen by the
    // envelope's keyId.
    private fun open(envelope: GaldarenBridgeV2.Envelope): ByteArray {
        require(hostGeneration > 0 && envelope.connectionGeneration == hostGeneration) { "identity_mismatch" }
        return BridgeCrypto.open(credentials.keyFor(envelope.crypto.keyId), envelope)
    }

    // Any envelope with a wrong version, compression, type, desktop id or peer id ends the
    // session.
    private suspend fun receive(envelope: GaldarenBridgeV2.Envelope) {
        if (envelope.version != 2 || envelope.compressionValue != 0 ||
            envelope.frameType == GaldarenBridgeV2.FrameType.UNRECOGNIZED ||
            envelope.desktopId != credentials.desktopId || envelope.peerId != credentials.peerId) {
            throw IllegalArgumentException("invalid_envelope")
        }
        when (envelope.frameType) {
            GaldarenBridgeV2.FrameType.FRAME_TYPE_READY -> {
                // Ready is accepted only once per connection; the relay must have accepted all
                // three required capabilities.
                require(generation == 0L)
                val ready = GaldarenBridgeV2.Ready.parseFrom(envelope.body)
                require(ready.connectionGeneration > 0 && ready.acceptedCapabilitiesList.containsAll(listOf("sync_v2", "sync_available_v1", "android_client_v1")))
                relayCaps = ready.acceptedCapabilitiesList.toSet()
                generation = ready.connectionGeneration
                // The relay is connected but no peer is known yet, so this status holds until an
                // online PeerStatus arrives.
                status("mac_offline", emptySet())
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_PING -> {
                val ping = GaldarenBridgeV2.Ping.parseFrom(envelope.body)
                sendClear(GaldarenBridgeV2.FrameType.FRAME_TYPE_PONG, GaldarenBridgeV2.Pong.newBuilder().setNonce(ping.nonce).setReceivedAtUnixMs(System.currentTimeMillis()).build().toByteArray())
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_PONG -> { require(generation > 0); GaldarenBridgeV2.Pong.parseFrom(envelope.body) }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_ERROR -> throw ConnectionFailure.from(GaldarenBridgeV2.ProtocolError.parseFrom(envelope.body))
            GaldarenBridgeV2.FrameType.FRAME_TYPE_PEER_STATUS -> {
                // Peer status frames are cleartext and must carry the relay generation.
                require(generation > 0 && envelope.connectionGeneration == generation && !envelope.hasCrypto())
                val peerStatus = GaldarenBridgeV2.PeerStatus.parseFrom(envelope.body)
                // For example, with 5 stored, a status with generation 4 is ignored, while
                // generation 5 or 6 continues.
                if (peerStatus.generation < highestHostGeneration) return
                highestHostGeneration = peerStatus.generation
                if (peerStatus.availability != GaldarenBridgeV2.PeerAvailability.PEER_AVAILABILITY_ONLINE) {
                    if (peerStatus.availability == GaldarenBridgeV2.PeerAvailability.PEER_AVAILABILITY_REVOKED) throw ConnectionFailure("revoked", false)
                    // An offline peer clears only the peer-side state; the relay generation stays,
                    // so a later online status can resume.
                    hostGeneration = 0; peerCaps = emptySet(); ready.value = false
                    syncing = false; syncBegin = null; streamSequences.clear(); stream(null)
                    status(if (peerStatus.availability == GaldarenBridgeV2.PeerAvailability.PEER_AVAILABILITY_REVOKED) "revoked" else "mac_offline", emptySet())
                    return
                }
                // A repeated online status for the current peer generation changes nothing.
                if (peerStatus.generation == hostGeneration) return
                // A new peer generation resets sync and stream state, reports "syncing", sends the
                // discovery RPC, requests a sync and resumes attachments, in that order.
                require(peerStatus.generation > 0 && peerStatus.acceptedCapabilitiesList.contains("sync_available_v1"))
                hostGeneration = peerStatus.generation
                peerCaps = peerStatus.acceptedCapabilitiesList.toSet()
                ready.value = false; syncing = false; syncBegin = null
                sentTimes.clear(); streamSequences.clear(); stream(null); status("syncing", peerCaps)
                // The discovery RPC is not registered in waiting or in the store, and its deadline
                // is 60 000 ms after issue.
                val issuedAt = System.currentTimeMillis()
                discoveryId = BridgeCrypto.uuid7()
                val discovery = GaldarenBridgeV2.RPCRequest.newBuilder()
                    .setRpcId(ByteString.copyFrom(BridgeCrypto.uuidBytes(discoveryId)))
                    .setMethod("projects.capabilities.get")
                    .setSemantics(GaldarenBridgeV2.RPCSemantics.RPC_SEMANTICS_IDEMPOTENT)
                    .setCreatedAtUnixMs(issuedAt).setDeadlineUnixMs(issuedAt + 60_000)
                    .setPayload(ByteString.copyFromUtf8("""{"version":1,"notification_route_version":1,"lifecycle_version":1,"assignment_activity_version":1}""")).build()
                sendEncrypted(
                    GaldarenBridgeV2.FrameType.FRAME_TYPE_RPC_REQUEST,
                    discovery.rpcId.toByteArray(),
                    discovery.toByteArray())
                sync()
                resumeAttachments()
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_SYNC_AVAILABLE -> {
                val available = GaldarenBridgeV2.SyncAvailable.parseFrom(open(envelope))
                // The epoch doubles as the object id, and the envelope sequence must equal the
                // watermark.
                require(available.streamEpoch == envelope.streamEpoch && envelope.objectId == envelope.streamEpoch && available.sequenceWatermark == envelope.sequence)
                sync()
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_SYNC_BEGIN -> {
                val begin = GaldarenBridgeV2.SyncBegin.parseFrom(open(envelope))
                // SyncBegin is accepted only during a sync, with a 16-byte snapshot id; without
                // resetRequired it must stay in the requested epoch, while with a reset the epoch
                // may differ.
                require(syncing && begin.streamEpoch == envelope.streamEpoch && begin.snapshotId.size() == 16 && begin.snapshotWatermark >= 0)
                if (!begin.resetRequired) require(BridgeCrypto.uuid(begin.streamEpoch.toByteArray()) == requestedEpoch)
                syncBegin = begin
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_SYNC_BATCH -> {
                val batch = GaldarenBridgeV2.SyncBatch.parseFrom(open(envelope))
                // Batches are only valid after a non-reset SyncBegin and must match its snapshot
                // exactly.
                val begin = syncBegin ?: throw IllegalStateException("unexpected_sync_batch")
                require(!begin.resetRequired && batch.streamEpoch == begin.streamEpoch && batch.snapshotId == begin.snapshotId &&
                    batch.snapshotWatermark == begin.snapshotWatermark && batch.eventsCount <= 100)
                for (eventValue in batch.eventsList) {
                    require(eventValue.sequence > 0 && eventValue.eventId.size() == 16)
                    // Each event is rebuilt into its own EVENT envelope with the host generation,
                    // so open can decrypt its ciphertext under the event's own crypto header.
                    val projected = GaldarenBridgeV2.Envelope.newBuilder().setVersion(2)
                        .setFrameType(GaldarenBridgeV2.FrameType.FRAME_TYPE_EVENT)
                        .setConnectionGeneration(hostGeneration).setDesktopId(credentials.desktopId).setPeerId(credentials.peerId)
                        .setStreamEpoch(batch.streamEpoch).setObjectId(eventValue.eventId)
                        .setSequence(eventValue.sequence).setFlags(eventValue.revision)
                        .setCrypto(eventValue.crypto).setBody(eventValue.ciphertext).build()
                    val event = GaldarenBridgeV2.BridgeEvent.parseFrom(open(projected))
                    require(event.eventId == eventValue.eventId && event.kind == eventValue.kind && event.revision == eventValue.revision)
                    // For example, createdAt 1 000 and expiresAt 61 000 give a lifetime of 60 000,
                    // which is inside the allowed range, provided expiresAt is still in the
                    // future.
                    require(event.createdAtUnixMs >= 0 && event.expiresAtUnixMs > System.currentTimeMillis())
                    val lifetime = event.expiresAtUnixMs - event.createdAtUnixMs
                    require(lifetime in 1..604_800_000)
                    store.commitEvent(BridgeCrypto.uuid(batch.streamEpoch.toByteArray()), eventValue.sequence, event)
                    // Becoming live folds in the widget events synced before; one committed while live is folded in now.
                    if (ready.value && event.kind == GaldarenBridgeV2.EventKind.EVENT_KIND_WIDGET_UPDATE) widgetCommitted()
                    // Each event is committed, announced and acknowledged on its own, so the peer
                    // learns progress after every event rather than once per batch.
                    changed(); cursorAck()
                }
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_SEQUENCE_TOMBSTONE -> {
                val tombstone = GaldarenBridgeV2.SequenceTombstone.parseFrom(open(envelope))
                // The body must repeat the header's epoch, event id and sequence, and the reason
                // value must be between 1 and 4.
                require(tombstone.streamEpoch == envelope.streamEpoch && tombstone.eventId == envelope.objectId && tombstone.sequence == envelope.sequence && tombstone.sequence > 0 && tombstone.reasonValue in 1..4)
                store.commitTombstone(BridgeCrypto.uuid(tombstone.streamEpoch.toByteArray()), tombstone.sequence, BridgeCrypto.uuid(tombstone.eventId.toByteArray()))
                changed(); cursorAck()
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_SYNC_END -> {
                val end = GaldarenBridgeV2.SyncEnd.parseFrom(open(envelope))
                val begin = syncBegin ?: throw IllegalStateException("unexpected_sync_end")
                require(end.streamEpoch == begin.streamEpoch && end.snapshotId == begin.snapshotId && end.snapshotWatermark == begin.snapshotWatermark)
                // syncing is cleared before any follow-up sync(), so that call sends a new request
                // instead of only marking the sync dirty.
                syncing = false; syncBegin = null
                // A reset moves the store boundary to the snapshot watermark, acknowledges it, and
                // syncs again from there.
                if (begin.resetRequired) {
                    require(end.highestSequence == begin.snapshotWatermark)
                    store.resetBoundary(BridgeCrypto.uuid(end.streamEpoch.toByteArray()), end.highestSequence)
                    cursorAck(); sync(); return
                }
                val cursor = store.cursor(); require(end.highestSequence >= cursor.contiguous)
                // For example, with contiguous 40 and highestSequence 50, events are still
                // missing, so a new sync starts after 40; with 40, no more data and no dirty mark,
                // the session goes live.
                if (end.hasMore || end.highestSequence > cursor.contiguous || syncDirty) { syncDirty = false; sync(); return }
                ready.value = true
                status("live", peerCaps); changed()
                flush()
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_EVENT_ACK -> {
                val ack = GaldarenBridgeV2.EventAck.parseFrom(open(envelope))
                // Event acks use sequence 0 in both the body and the header.
                require(ack.eventId == envelope.objectId && ack.streamEpoch == envelope.streamEpoch && ack.sequence == 0L && envelope.sequence == 0L)
                val id = BridgeCrypto.uuid(ack.eventId.toByteArray())
                val wasSubmission = store.outgoing().firstOrNull { it.id == id }?.type == GaldarenBridgeV2.EventKind.EVENT_KIND_SUBMISSION_VALUE
                // Submissions are always marked accepted on ack; other events are marked accepted
                // on ack only when the peer lacks subscription_status_v1.
                if (wasSubmission || !peerCaps.contains("subscription_status_v1")) store.markOutgoing(id, "accepted")
                changed()
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_ASSISTANT_STREAM_UPDATE -> {
                // Stream updates need the capability and must have zero flags and chunk index.
                require(peerCaps.contains("assistant_stream_v1") && envelope.flags == 0 && envelope.chunkIndex == 0)
                val update = GaldarenBridgeV2.AssistantStreamUpdate.parseFrom(open(envelope))
                require(update.messageId == envelope.objectId && update.runId.size() == 16 &&
                    update.attemptId.size() == 16 && update.updateSequence == envelope.sequence &&
                    update.updateSequence > 0 && update.decisionSequence > 0)
                require(update.stateValue in 1..3)
                require(update.accumulatedVisibleText.toByteArray(Charsets.UTF_8).size <= 458_752)
                require(update.accumulatedReasoningText.toByteArray(Charsets.UTF_8).size <= 49_152)
                require(update.sessionId.isEmpty() || update.sessionId.size() == 16)
                val id = BridgeCrypto.uuid(update.messageId.toByteArray())
                val previous = streamSequences[id]
                // For example, if the stored update has decision 3, attempt A and update 7, then
                // (3, A, 7) is dropped, (3, B, 1) is taken and (2, B, 9) is dropped.
                if (previous != null && (
                    update.decisionSequence < previous.decisionSequence ||
                    (update.attemptId == previous.attemptId && update.updateSequence <= previous.updateSequence)
                )) return
                streamSequences[id] = update
                stream(update)
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_ATTACHMENT_MANIFEST,
            GaldarenBridgeV2.FrameType.FRAME_TYPE_ATTACHMENT_REQUEST,
            GaldarenBridgeV2.FrameType.FRAME_TYPE_ATTACHMENT_CHUNK,
            GaldarenBridgeV2.FrameType.FRAME_TYPE_ATTACHMENT_ACK,
            GaldarenBridgeV2.FrameType.FRAME_TYPE_ATTACHMENT_CANCEL -> {
                // Attachment frames need positive flags and sequence 0, and only chunks may have a
                // nonzero chunk index.
                require(supportsAttachments() && envelope.flags > 0 && envelope.sequence == 0L &&
                    (envelope.frameType == GaldarenBridgeV2.FrameType.FRAME_TYPE_ATTACHMENT_CHUNK || envelope.chunkIndex == 0))
                attachmentFrame(envelope, open(envelope))
            }
            GaldarenBridgeV2.FrameType.FRAME_TYPE_RPC_RESPONSE -> {
                val response = GaldarenBridgeV2.RPCResponse.parseFrom(open(envelope))
                // States 1 to 5 are accepted; values of 3 and above are handled as terminal below.
                require(response.rpcId == envelope.objectId && envelope.sequence == 0L && response.stateValue in 1..5)
                val id = BridgeCrypto.uuid(response.rpcId.toByteArray())
                if (cancelledRpcs.contains(id) || store.isRpcCancelled(id)) return
                // A result that is not a JSON object yields null, and such a response then skips
                // applicationResponse and the JSON-based outcomes.
                val parsed = runCatching { JSONObject(response.result.toStringUtf8()) }.getOrNull()
                if (parsed != null && response.state == GaldarenBridgeV2.RPCState.RPC_STATE_COMPLETED) applicationResponse(parsed)
                if (id == discoveryId) return
                val submission = store.outgoing().firstOrNull { it.id == id && it.sessionId != null }
                // A terminal reply to a session submission sets its state: accepted when completed
                // with "ok" absent or true, indeterminate for an indeterminate state, and failed
                // otherwise.
                if (submission != null && response.stateValue >= 3) {
                    val state = if (response.state == GaldarenBridgeV2.RPCState.RPC_STATE_COMPLETED &&
                        parsed != null && parsed.optBoolean("ok", true)) "accepted"
                    else if (response.state == GaldarenBridgeV2.RPCState.RPC_STATE_INDETERMINATE) "indeterminate"
                    else "failed"
                    store.markOutgoing(id, state)
                    changed()
                    return
                }
                // Only a boolean "accepted" counts here. The echoed submission_id must equal the
                // id, ignoring case, and "denied" needs a failed state with the entitlement error
                // code.
                val accepted = parsed?.opt("accepted") as? Boolean
                if (parsed?.optString("submission_id").equals(id, ignoreCase = true) &&
                    (accepted == true && response.state == GaldarenBridgeV2.RPCState.RPC_STATE_COMPLETED ||
                        accepted == false && response.state == GaldarenBridgeV2.RPCState.RPC_STATE_FAILED &&
                        response.errorCode == GaldarenBridgeV2.ErrorCode.ERROR_CODE_ENTITLEMENT_DENIED)) {
                    store.markOutgoing(id, if (accepted != true) "denied" else "accepted")
                    changed()
                    return
                }
                // Outgoing events without a session id stop here and never reach the RPC store or
                // a waiter.
                if (store.outgoing().any { it.id == id && it.sessionId == null }) return
                // Non-ephemeral responses are saved, and only a terminal state wakes the waiting
                // rpc() call.
                if (!ephemeral.contains(id)) store.completeRpc(response)
                if (response.stateValue >= 3) waiting.remove(id)?.complete(response)
            }
            else -> throw IllegalStateException("unexpected_frame")
        }
    }

    // Returns quietly while the peer is offline; during a running sync it only marks the sync
    // dirty. Otherwise it requests events after the contiguous cursor in the cursor's epoch.
    suspend fun sync() {
        if (hostGeneration == 0L) return
        if (syncing) { syncDirty = true; return }
        val cursor = store.cursor()
        val epoch = BridgeCrypto.uuidBytes(cursor.epoch)
        // 100 events and MAX_FRAME bytes, the same byte limit that sendBytes enforces.
        val request = GaldarenBridgeV2.SyncRequest.newBuilder().setStreamEpoch(ByteString.copyFrom(epoch)).setAfterSequence(cursor.contiguous).setMaxEvents(100).setMaxBytes(BridgeCrypto.MAX_FRAME).build()
        // syncing is set before the send, so a sync() made reentrantly while this call is
        // suspended only marks the sync dirty.
        syncing = true; requestedEpoch = cursor.epoch
        sendEncrypted(GaldarenBridgeV2.FrameType.FRAME_TYPE_SYNC_REQUEST, epoch, request.toByteArray(), cursor.contiguous, epoch = epoch)
    }

    // Sends the contiguous position together with received gaps, which ranges compresses and caps
    // at 32 ranges.
    private suspend fun cursorAck() {
        val cursor = store.cursor()
        val epoch = BridgeCrypto.uuidBytes(cursor.epoch)
        val ack = GaldarenBridgeV2.CursorAck.newBuilder().setStreamEpoch(ByteString.copyFrom(epoch)).setHighestContiguousSequence(cursor.contiguous).addAllReceivedGapRanges(ranges(cursor.gaps)).build()
        sendEncrypted(GaldarenBridgeV2.FrameType.FRAME_TYPE_CURSOR_ACK, epoch, ack.toByteArray(), cursor.contiguous, epoch = epoch)
    }

    // Runs only while live. Pending outgoing items whose deadline has passed become expired, and
    // the others are sent at most once every 10 000 ms. Plain events go as EVENT frames, items
    // with a session id go as projects.send RPCs, and then the store's pending RPCs are resent
    // under the same 10 000 ms rule.
    suspend fun flush() {
        if (!ready.value) return
        val now = System.currentTimeMillis()
        for (item in store.outgoing()) {
            if (item.state != "pending") continue
            if (item.deadline <= now) { store.markOutgoing(item.id, "expired"); changed(); continue }
            // An id never sent has no time recorded, so it counts as 0 and is sent at once.
            if (now - (sentTimes[item.id] ?: 0L) < 10_000) continue
            val event = GaldarenBridgeV2.BridgeEvent.parseFrom(item.payload)
            if (!canSendEvent(event)) continue
            // The time is recorded before the send, so an item whose send fails is still held back
            // for 10 000 ms.
            sentTimes[item.id] = now
            if (item.sessionId == null) sendEncrypted(GaldarenBridgeV2.FrameType.FRAME_TYPE_EVENT, event.eventId.toByteArray(), item.payload)
            else {
                val content = JSONObject(event.content.toStringUtf8())
                val metadata = content.optJSONObject("metadata")
                // The transfer ids are stored as a JSON array string in the metadata; a missing or
                // blank value becomes an empty array.
                val transferIds = metadata?.optString("attachment_transfer_ids_v2")
                    ?.takeIf(String::isNotBlank)
                    ?.let(::JSONArray)
                    ?: JSONArray()
                // createdAt is sent in seconds since 2001-01-01 UTC.
                val payload = JSONObject().put("version", 1).put("session_id", item.sessionId).put("message_id", item.id).put("text", content.optString("text")).put("attachment_ids", transferIds).put("createdAt", (event.createdAtUnixMs / 1000.0) - 978307200.0)
                // For example, created at T with expiry T+600 000 gives a deadline of T+600 000,
                // which is below T+900 000.
                val submit = GaldarenBridgeV2.RPCRequest.newBuilder().setRpcId(event.eventId).setMethod("projects.send").setSemantics(GaldarenBridgeV2.RPCSemantics.RPC_SEMANTICS_NON_IDEMPOTENT).setCreatedAtUnixMs(event.createdAtUnixMs).setDeadlineUnixMs(minOf(event.createdAtUnixMs + 900_000, event.expiresAtUnixMs)).setPayload(ByteString.copyFromUtf8(payload.toString())).build()
                if (submit.deadlineUnixMs <= now) { store.markOutgoing(item.id, "expired"); changed(); continue }
                sendEncrypted(GaldarenBridgeV2.FrameType.FRAME_TYPE_RPC_REQUEST, event.eventId.toByteArray(), submit.toByteArray())
            }
        }
        // The same 10 000 ms resend spacing applies to the stored RPCs returned for this time.
        for (request in store.pendingRpcs(now)) {
            val id = BridgeCrypto.uuid(request.rpcId.toByteArray())
            if (now - (sentTimes[id] ?: 0L) < 10_000) continue
            sentTimes[id] = now
            sendEncrypted(GaldarenBridgeV2.FrameType.FRAME_TYPE_RPC_REQUEST, request.rpcId.toByteArray(), request.toByteArray())
        }
    }

    // Live-only methods fail at once unless live; other methods wait up to 10 000 ms for live and
    // throw a timeout otherwise. The deferred is registered before sending, so an early response
    // still finds it. A completed or failed response with a result returns that JSON, while
    // indeterminate, or failed with no result, throws.
    suspend fun rpc(method: String, payload: JSONObject): JSONObject {
        terminalStatus?.let { throw ConnectionFailure(it, false) }
        val liveOnly = RpcPolicy.liveOnly(method)
        if (liveOnly) {
            if (!ready.value) throw IllegalStateException("host_offline")
        } else {
            withTimeout(10_000) { ready.first { it } }
        }
        val now = System.currentTimeMillis()
        val id = BridgeCrypto.uuid7()
        val isEphemeral = RpcPolicy.ephemeral(method, payload)
        val request = GaldarenBridgeV2.RPCRequest.newBuilder().setRpcId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id))).setMethod(method).setSemantics(if (RpcPolicy.idempotent(method)) GaldarenBridgeV2.RPCSemantics.RPC_SEMANTICS_IDEMPOTENT else GaldarenBridgeV2.RPCSemantics.RPC_SEMANTICS_NON_IDEMPOTENT).setCreatedAtUnixMs(now).setDeadlineUnixMs(now + RpcPolicy.deadlineMillis(method, isEphemeral)).setPayload(ByteString.copyFromUtf8(payload.toString())).build()
        // The serialized request must stay within 458 752 bytes.
        require(request.serializedSize <= 458_752)
        val deferred = CompletableDeferred<GaldarenBridgeV2.RPCResponse>(); waiting[id] = deferred
        try {
            // Ephemeral requests are tracked only in memory; other requests are saved to the store
            // before the first send.
            if (isEphemeral) ephemeral.add(id) else store.saveRpc(request)
            if (liveOnly) liveOnlyRpcs[id] = generation to hostGeneration
            sendEncrypted(GaldarenBridgeV2.FrameType.FRAME_TYPE_RPC_REQUEST, request.rpcId.toByteArray(), request.toByteArray())
            // Recorded after the send, so flush does not resend this request within the next 10
            // 000 ms.
            sentTimes[id] = now
            // For example, a non-ephemeral call with a deadline 30 000 ms away waits 30 000 ms,
            // not 60 000.
            val timeout = min(
                if (isEphemeral) 15_000L else 60_000L,
                request.deadlineUnixMs - now
            )
            val response = withTimeout(timeout) { deferred.await() }
            if (response.state == GaldarenBridgeV2.RPCState.RPC_STATE_INDETERMINATE) {
                throw IllegalStateException("rpc_indeterminate")
            }
            if (response.state == GaldarenBridgeV2.RPCState.RPC_STATE_FAILED && response.result.isEmpty) {
                throw IllegalStateException("rpc_failed_${response.errorCodeValue}")
            }
            val result = if (response.result.isEmpty) JSONObject() else JSONObject(response.result.toStringUtf8())
            waiting.remove(id); ephemeral.remove(id); liveOnlyRpcs.remove(id); return result
        } catch (cancelled: CancellationException) {
            cancelledRpcs.add(id)
            if (!isEphemeral) store.cancelRpc(id)
            withContext(NonCancellable) {
                runCatching {
                    sendEncrypted(
                        GaldarenBridgeV2.FrameType.FRAME_TYPE_RPC_CANCEL,
                        request.rpcId.toByteArray(),
                        GaldarenBridgeV2.RPCCancel.newBuilder().setRpcId(request.rpcId).build().toByteArray()
                    )
                }
            }
            throw cancelled
        } finally {
            waiting.remove(id); ephemeral.remove(id); liveOnlyRpcs.remove(id)
        }
    }

    companion object {
        /**
         * Removes duplicates, sorts the values and merges consecutive ones; for example, [7, 3, 4,
         * 4, 9, 8] becomes 3–4 and 7–9. Only the first 32 ranges are kept.
         */
        fun ranges(indices: List<Long>): List<GaldarenBridgeV2.SequenceRange> {
            val ranges = mutableListOf<GaldarenBridgeV2.SequenceRange>()
            for (value in indices.distinct().sorted()) {
                val last = ranges.lastOrNull()
                if (last != null && last.endInclusive + 1 == value) ranges[ranges.lastIndex] = last.toBuilder().setEndInclusive(value).build()
                else ranges += GaldarenBridgeV2.SequenceRange.newBuilder().setStartInclusive(value).setEndInclusive(value).build()
            }
            return ranges.take(32)
        }
        /**
         * The sorted list is sent both in the token request and in Hello.
         */
        val capabilities = listOf(
            "android_client_v1", "assistant_stream_v1", "attachment_v2",
            "subscription_status_v1", "subscription_updates_v1",
            "sync_available_v1", "sync_v2", "tool_activity_v1"
        ).sorted()
    }
}
