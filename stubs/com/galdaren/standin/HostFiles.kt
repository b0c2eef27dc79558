// Stand-in for the desktop host's side of file transfers over the bridge; test sources only.
// Files from the app: a manifest is checked and answered with an ack and a request for the chunks
// still missing (those below requestLimit); each new chunk is stored and acknowledged with the
// cumulative ranges under a rising revision, and a whole file is checked against the manifest's
// SHA-256 (a mismatch is cancelled). Files to the app: offer() keeps the bytes and sends the
// manifest; requested chunks go out, the same chunk again only a second after it last went; the
// app's acks and cancels set the transfer's state. Transfers live with the host, not the
// connection, so one cut off resumes on the next.
package com.galdaren.standin

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.net.AttachmentRules
import com.galdaren.androidclient.net.BridgeTransport
import com.google.protobuf.ByteString
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentAck
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentCancel
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentChunk
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentManifest
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentRequest
import galdaren.bridge.v2.GaldarenBridgeV2.Envelope
import galdaren.bridge.v2.GaldarenBridgeV2.ErrorCode
import galdaren.bridge.v2.GaldarenBridgeV2.FrameType
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class HostFiles(private val host: StandInHost) {
    class Transfer(val manifest: AttachmentManifest, val data: ByteArray, @Volatile var state: String) {
        val received = BooleanArray(manifest.chunkCount)
        val sentAt = LongArray(manifest.chunkCount)
        var revision = 1
    }

    /** Files from the app ("receiving", "complete" or "cancelled") and to it ("offered", "complete" or "cancelled"), by transfer id. */
    val incoming = ConcurrentHashMap<String, Transfer>()
    val outgoing = ConcurrentHashMap<String, Transfer>()
    /** The host asks only for chunks below this index, holding a transfer part-way until it is raised. */
    @Volatile var requestLimit = Int.MAX_VALUE

    @Synchronized internal fun receive(session: BridgeSession, envelope: Envelope, plain: ByteArray) {
        val id = BridgeCrypto.uuid(envelope.objectId.toByteArray())
        when (envelope.frameType) {
            FrameType.FRAME_TYPE_ATTACHMENT_MANIFEST -> {
                val manifest = AttachmentManifest.parseFrom(plain)
                require(manifest.transferId == envelope.objectId)
                AttachmentRules.validate(manifest)
                val transfer = incoming.getOrPut(id) { Transfer(manifest, ByteArray(manifest.plaintextSize.toInt()), "receiving") }
                require(transfer.manifest == manifest)
                progress(session, transfer)
            }
            FrameType.FRAME_TYPE_ATTACHMENT_CHUNK -> {
                val chunk = AttachmentChunk.parseFrom(plain)
                val transfer = incoming.getValue(id)
                val index = chunk.chunkIndex
                require(chunk.transferId == envelope.objectId && index == envelope.chunkIndex && index < transfer.received.size &&
                    chunk.plaintextOffset == index.toLong() * AttachmentRules.CHUNK)
                if (transfer.state == "receiving" && !transfer.received[index]) {
                    chunk.chunk.copyTo(transfer.data, chunk.plaintextOffset.toInt())
                    transfer.received[index] = true
                    transfer.revision++
                }
                progress(session, transfer)
            }
            FrameType.FRAME_TYPE_ATTACHMENT_REQUEST -> {
                val transfer = outgoing.getValue(id)
                val now = System.currentTimeMillis()
                AttachmentRules.ranges(AttachmentRequest.parseFrom(plain).requestedChunkRangesList, transfer.manifest.chunkCount).sorted()
                    .filter { now - transfer.sentAt[it] >= 1_000 }.forEach { index ->
                        transfer.sentAt[index] = now
                        val offset = index * AttachmentRules.CHUNK
                        session.sendSealed(FrameType.FRAME_TYPE_ATTACHMENT_CHUNK, envelope.objectId, AttachmentChunk.newBuilder().setTransferId(envelope.objectId)
                            .setChunkIndex(index).setPlaintextOffset(offset.toLong())
                            .setChunk(ByteString.copyFrom(transfer.data, offset, minOf(AttachmentRules.CHUNK, transfer.data.size - offset))).build(), revision = 1, index = index)
                    }
            }
            FrameType.FRAME_TYPE_ATTACHMENT_ACK -> outgoing[id]?.let { if (AttachmentAck.parseFrom(plain).complete) it.state = "complete" }
            else -> { AttachmentCancel.parseFrom(plain); (outgoing[id] ?: incoming[id])?.state = "cancelled" }
        }
    }

    // Acks what has arrived; a whole file is checked, and a partial one has its missing chunks
    // (below requestLimit) requested.
    private fun progress(session: BridgeSession, transfer: Transfer) {
        val id = transfer.manifest.transferId
        if (transfer.state == "receiving" && transfer.received.all { it }) {
            if (MessageDigest.isEqual(BridgeCrypto.sha256(transfer.data), transfer.manifest.sha256.toByteArray())) transfer.state = "complete" else {
                transfer.state = "cancelled"
                session.sendSealed(FrameType.FRAME_TYPE_ATTACHMENT_CANCEL, id, AttachmentCancel.newBuilder().setTransferId(id)
                    .setReason(ErrorCode.ERROR_CODE_ATTACHMENT_HASH_MISMATCH).build(), revision = transfer.revision)
            }
        }
        if (transfer.state == "cancelled") return
        val indices = transfer.received.indices
        session.sendSealed(FrameType.FRAME_TYPE_ATTACHMENT_ACK, id, AttachmentAck.newBuilder().setTransferId(id)
            .addAllReceivedChunkRanges(BridgeTransport.ranges(indices.filter { transfer.received[it] }.map(Int::toLong)))
            .setComplete(transfer.state == "complete").build(), revision = transfer.revision)
        val missing = indices.filter { !transfer.received[it] && it < requestLimit }
        if (missing.isNotEmpty()) session.sendSealed(FrameType.FRAME_TYPE_ATTACHMENT_REQUEST, id, AttachmentRequest.newBuilder().setTransferId(id)
            .addAllRequestedChunkRanges(BridgeTransport.ranges(missing.map(Int::toLong))).build(), revision = transfer.revision)
    }

    /** Offers a file to connected apps and returns its transfer id; a given [sha256] other than the file's makes a file the app must refuse. */
    fun offer(name: String, mime: String, bytes: ByteArray, sha256: ByteArray = BridgeCrypto.sha256(bytes)): String {
        val id = BridgeCrypto.uuid7()
        val manifest = AttachmentManifest.newBuilder().setTransferId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id))).setPlaintextSize(bytes.size.toLong())
            .setSanitizedName(name).setSanitizedMime(mime).setSha256(ByteString.copyFrom(sha256)).setChunkSize(AttachmentRules.CHUNK)
            .setChunkCount((bytes.size + AttachmentRules.CHUNK - 1) / AttachmentRules.CHUNK).setExpiresAtUnixMs(System.currentTimeMillis() + 86_400_000).build()
        outgoing[id] = Transfer(manifest, bytes, "offered")
        host.sessions.forEach(::resume)
        return id
    }

    /** Sends the manifests of offered files not yet taken to a (new) connection. */
    internal fun resume(session: BridgeSession) = outgoing.values.filter { it.state == "offered" }
        .forEach { session.sendSealed(FrameType.FRAME_TYPE_ATTACHMENT_MANIFEST, it.manifest.transferId, it.manifest, revision = 1) }

    /**
     * The files of a reply to [content], as its "attachments": for a message with files, a
     * receipt naming each file the host got whole, with its size and SHA-256; null without files.
     */
    fun reply(content: JSONObject): JSONArray? {
        val ids = transferIds(content).ifEmpty { return null }
        val receipt = ids.mapNotNull { incoming[it] }.filter { it.state == "complete" }.joinToString("") {
            "${it.manifest.sanitizedName}\t${it.manifest.plaintextSize}\t${BridgeCrypto.sha256(it.data).joinToString("") { byte -> "%02x".format(byte) }}\n"
        }
        val id = offer("received-files.txt", "text/plain", receipt.toByteArray())
        return JSONArray().put(JSONObject().put("id", id).put("name", "received-files.txt").put("mime", "text/plain"))
    }

    companion object {
        val FRAMES = (40..44).map(FrameType::forNumber)

        /** The transfer ids a client message lists in its metadata. */
        fun transferIds(content: JSONObject): List<String> = content.optJSONObject("metadata")?.optString("attachment_transfer_ids_v2")
            ?.takeIf(String::isNotBlank)?.let(::JSONArray)?.let { ids -> (0 until ids.length()).map(ids::getString) }.orEmpty()
    }
}
