/*
 * Moves file attachments between this client and a bridge peer as encrypted frames, in both
 * directions. On the sending side, import copies a picked content URI into a private blob, builds
 * a manifest and stores a "sending" row, and resume or sendManifest then announces it. The
 * receiver answers a manifest by preallocating its own blob and sending a REQUEST for missing
 * chunks. The sender queues those chunks in the send window, pumpChunks reads them from disk and
 * sends them, and each CHUNK is written, marked in the row's bitmap and answered with an ACK that
 * the sender merges into its own bitmap. Rows in the store are the shared state, so every handler
 * reloads the row, writes back a copy and usually ends by calling changed.
 */
package com.galdaren.androidclient.net

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentAck
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentCancel
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentChunk
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentManifest
import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentRequest
import galdaren.bridge.v2.GaldarenBridgeV2.BridgeEvent
import galdaren.bridge.v2.GaldarenBridgeV2.Envelope
import galdaren.bridge.v2.GaldarenBridgeV2.ErrorCode
import galdaren.bridge.v2.GaldarenBridgeV2.FrameType
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.TransferRow
import com.galdaren.androidclient.model.ChatAttachment
import com.google.protobuf.ByteString
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * When outgoing is non-null, every frame goes through it instead of the transport, and the
 * transport's attachment-capability checks are skipped throughout.
 */
class AttachmentManager(
    private val context: Context,
    private val store: BridgeStore,
    private val transport: BridgeTransport,
    private val outgoing: (suspend (
        FrameType,
        ByteArray,
        ByteArray,
        Int,
        Int,
    ) -> Unit)? = null,
    private val changed: suspend () -> Unit,
) {
    /**
     * The directory is created on construction, and each transfer's blob is named after its
     * transfer id.
     */
    private val directory = File(context.filesDir, "attachments").apply { mkdirs() }
    /**
     * Holds the chunk indices still queued for sending per transfer, and is reset on every resume.
     */
    private val sendWindow = AttachmentSendWindow()

    init {
        // These hooks replace whatever handlers the transport held, so incoming attachment frames,
        // resumes and event gating all route into this instance.
        transport.attachmentFrame = { envelope, plain -> receive(envelope, plain) }
        transport.resumeAttachments = { resume() }
        transport.canSendEvent = { event -> readyForEvent(event) }
    }

    private suspend fun send(
        type: FrameType,
        objectId: ByteArray,
        plain: ByteArray,
        revision: Int,
        chunkIndex: Int = 0,
    ) {
        // If outgoing is null, the safe call yields null and the elvis falls through to the
        // transport; a non-null outgoing returns Unit, so the transport is skipped.
        outgoing?.invoke(type, objectId, plain, revision, chunkIndex)
            ?: transport.sendEncrypted(type, objectId, plain, revision = revision, index = chunkIndex)
    }

    /**
     * Capability is checked before copying and again just before the row is stored, and any
     * exception deletes the partial blob before rethrowing.
     */
    suspend fun import(uri: Uri): TransferRow {
        outgoing ?: transport.requireAttachmentCapability()
        val id = BridgeCrypto.uuid7()
        val file = File(directory, "$id.blob")
        var size = 0L
        try {
            val resolver = context.contentResolver
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "attachment" }
                ?: "attachment"
            // Slashes, backslashes and control characters become underscores, so "../a/b" becomes
            // ".._a_b". The result is capped at 120 characters, and a blank, "." or ".." result
            // falls back to "attachment", because the trailing elvis covers the whole chain.
            val sanitizedName = name.trim()
                .map { if (it == '/' || it == '\\' || it.isISOControl()) '_' else it }
                .joinToString("")
                .take(120)
                .ifBlank { "attachment" }
                .takeUnless { it == "." || it == ".." } ?: "attachment"
            // The MIME type is lowercased and must be a bare type/subtype. "Image/PNG" passes as
            // "image/png", but "text/plain; charset=utf-8" contains a space, ';' and '=', so it
            // becomes application/octet-stream.
            val mime = resolver.getType(uri)?.lowercase(Locale.ROOT)
                ?.takeIf { Regex("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+").matches(it) }
                ?: "application/octet-stream"
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(65_536)
                    // The size is counted before each write, so a read that crosses MAX_SIZE
                    // aborts without writing that buffer. The sync makes the bytes durable before
                    // the file is hashed below.
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        size += count
                        if (size > AttachmentRules.MAX_SIZE) {
                            throw IllegalArgumentException("attachment_too_large")
                        }
                        output.write(buffer, 0, count)
                    }
                    output.fd.sync()
                }
            } ?: throw IllegalArgumentException("attachment_unavailable")
            // This is ceiling division: a file of 2*CHUNK+1 bytes gives 3 chunks, and an empty
            // file gives 0.
            val chunkCount = ((file.length() + AttachmentRules.CHUNK - 1) / AttachmentRules.CHUNK).toInt()
            // The expiry is 604,800,000 ms, which is seven days from now; resume and pumpChunks
            // treat rows past this time as expired.
            val manifest = AttachmentManifest.newBuilder()
                .setTransferId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id)))
                .setPlaintextSize(file.length())
                .setSanitizedName(sanitizedName)
                .setSanitizedMime(mime)
                .setSha256(ByteString.copyFrom(AttachmentRules.digest(file)))
                .setChunkSize(AttachmentRules.CHUNK)
                .setChunkCount(chunkCount)
                .setExpiresAtUnixMs(System.currentTimeMillis() + 604_800_000L)
                .build()
            AttachmentRules.validate(manifest)
            // The bitmap starts as one zero byte per chunk, so nothing counts as delivered until
            // the peer acknowledges it.
            return TransferRow(id, true, manifest, file.absolutePath, ByteArray(chunkCount), 1, 0, "sending").also {
                outgoing ?: transport.requireAttachmentCapability()
                store.addTransfer(it)
            }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    /**
     * A local content URI is exposed only for complete or own-sent rows, through the FileProvider
     * authority packageName + ".files"; partially received blobs stay hidden.
     */
    fun presentation(id: String): ChatAttachment? {
        val row = store.transfer(id) ?: return null
        val local = if (row.state == "complete" || row.sending) {
            FileProvider.getUriForFile(context, context.packageName + ".files", File(row.path)).toString()
        } else {
            null
        }
        // Progress is the fraction of bitmap bytes set to 1, so 3 of 4 chunks gives 0.75. A
        // zero-chunk transfer has an empty bitmap and reports 1 or 0 by state alone.
        val progress = if (row.bitmap.isEmpty()) {
            if (row.state == "complete") 1f else 0f
        } else {
            row.bitmap.count { it == 1.toByte() }.toFloat() / row.bitmap.size
        }
        return ChatAttachment(
            id,
            row.manifest.sanitizedName,
            row.manifest.sanitizedMime,
            local,
            progress,
            when {
                // Cancelled is checked first, so a cancelled outgoing transfer shows as failed
                // rather than available.
                row.state == "cancelled" -> "failed"
                row.state == "complete" || row.sending -> "available"
                else -> "downloading"
            },
        )
    }

    /**
     * Content that isn't a JSON object, or that has no metadata object, never blocks sending an
     * event.
     */
    fun readyForEvent(event: BridgeEvent): Boolean {
        val metadata = runCatching { JSONObject(event.content.toStringUtf8()).optJSONObject("metadata") }.getOrNull()
            ?: return true
        val encoded = metadata.optString("attachment_transfer_ids_v2", "")
        // The ids field is itself a JSON array encoded as a string.
        if (encoded.isBlank()) return true
        if (outgoing == null && !transport.supportsAttachments()) return false
        val ids = JSONArray(encoded)
        // Every listed id must exist and be complete. A sending row only becomes complete when the
        // peer's ACK says so, and an unknown id yields a null state, which blocks the event.
        return (0 until ids.length()).all { store.transfer(ids.getString(it))?.state == "complete" }
    }

    suspend fun resume() {
        // Resetting first drops chunks queued before the reconnect; they are re-queued only when
        // the peer sends a new REQUEST.
        sendWindow.reset()
        if (outgoing == null && !transport.supportsAttachments()) return
        // Expired rows lose both blob and row. Unfinished outgoing rows re-announce their
        // manifest, finished incoming rows re-ack, and the rest re-request; cancelled rows are
        // kept but left alone.
        store.transfers().forEach { row ->
            if (row.manifest.expiresAtUnixMs <= System.currentTimeMillis()) {
                File(row.path).delete()
                store.deleteTransfer(row.id)
            } else if (row.state != "cancelled") {
                if (row.sending && row.state != "complete") sendManifest(row)
                else if (!row.sending) {
                    if (row.state == "complete") ack(row) else request(row)
                }
            }
        }
        changed()
    }

    /**
     * The receive side requires flags == 1 on manifest frames, which matches the constant 1 passed
     * here.
     */
    suspend fun sendManifest(row: TransferRow) {
        if (outgoing == null && !transport.supportsAttachments()) return
        send(
            FrameType.FRAME_TYPE_ATTACHMENT_MANIFEST,
            BridgeCrypto.uuidBytes(row.id),
            row.manifest.toByteArray(),
            1,
        )
    }

    private suspend fun request(row: TransferRow) {
        // The missing indices are compressed into ranges by BridgeTransport.ranges before sending.
        val missing = row.bitmap.indices.filter { row.bitmap[it] == 0.toByte() }.map(Int::toLong)
        val request = AttachmentRequest.newBuilder()
            .setTransferId(row.manifest.transferId)
            .addAllRequestedChunkRanges(BridgeTransport.ranges(missing))
            .build()
        send(FrameType.FRAME_TYPE_ATTACHMENT_REQUEST, BridgeCrypto.uuidBytes(row.id), request.toByteArray(), row.revision)
    }

    private suspend fun ack(row: TransferRow) {
        // The received set is always sent in full, which lets the sender check that acks are
        // cumulative.
        val received = row.bitmap.indices.filter { row.bitmap[it] == 1.toByte() }.map(Int::toLong)
        val ack = AttachmentAck.newBuilder()
            .setTransferId(row.manifest.transferId)
            .addAllReceivedChunkRanges(BridgeTransport.ranges(received))
            .setComplete(row.state == "complete")
            .build()
        send(FrameType.FRAME_TYPE_ATTACHMENT_ACK, BridgeCrypto.uuidBytes(row.id), ack.toByteArray(), row.revision)
    }

    /**
     * The window is drained until next() returns null. Transfers that are gone, not outgoing,
     * cancelled or expired are dropped from the window, and chunks the bitmap already marks as
     * delivered are acknowledged instead of resent.
     */
    private suspend fun pumpChunks() {
        while (true) {
            val (id, chunk) = sendWindow.next() ?: return
            val row = store.transfer(id)
            if (row == null || !row.sending || row.state == "cancelled" || row.manifest.expiresAtUnixMs <= System.currentTimeMillis()) {
                sendWindow.cancel(id)
                continue
            }
            if (row.bitmap[chunk] == 1.toByte()) {
                sendWindow.acknowledge(id, setOf(chunk))
                continue
            }
            // The last chunk may be short: for a file of 2*CHUNK+100 bytes, chunk 2 starts at
            // offset 2*CHUNK and reads 100 bytes.
            val offset = chunk.toLong() * AttachmentRules.CHUNK
            val bytes = ByteArray((minOf(AttachmentRules.CHUNK.toLong(), row.manifest.plaintextSize - offset)).toInt())
            RandomAccessFile(row.path, "r").use { file ->
                file.seek(offset)
                file.readFully(bytes)
            }
            val attachmentChunk = AttachmentChunk.newBuilder()
                .setTransferId(row.manifest.transferId)
                .setChunkIndex(chunk)
                .setPlaintextOffset(offset)
                .setChunk(ByteString.copyFrom(bytes))
                .build()
            // The object id is the manifest's transfer id, built from the same uuidBytes(id) used
            // at import. The chunk index is passed too, because the receiver requires the envelope
            // index to equal the one inside the chunk.
            send(
                FrameType.FRAME_TYPE_ATTACHMENT_CHUNK,
                row.manifest.transferId.toByteArray(),
                attachmentChunk.toByteArray(),
                1,
                chunk,
            )
        }
    }

    internal suspend fun receive(e: Envelope, plain: ByteArray) {
        // The envelope's object id identifies the transfer in every frame type.
        val id = BridgeCrypto.uuid(e.objectId.toByteArray())
        when (e.frameType) {
            FrameType.FRAME_TYPE_ATTACHMENT_MANIFEST -> {
                require(e.flags == 1)
                val manifest = AttachmentManifest.parseFrom(plain)
                require(manifest.transferId == e.objectId)
                AttachmentRules.validate(manifest)
                val existing = store.transfer(id)
                // A first manifest creates a "receiving" row and then preallocates the blob to its
                // full size. If allocation fails, both the file and the row are removed so a retry
                // starts clean.
                val current = if (existing == null) {
                    val file = File(directory, "$id.blob")
                    val row = TransferRow(id, false, manifest, file.absolutePath, ByteArray(manifest.chunkCount), 1, 0, "receiving")
                    store.addTransfer(row)
                    try {
                        RandomAccessFile(row.path, "rw").use { allocated ->
                            allocated.setLength(manifest.plaintextSize)
                            allocated.fd.sync()
                        }
                    } catch (error: Exception) {
                        File(row.path).delete()
                        store.deleteTransfer(id)
                        throw error
                    }
                    row
                } else if (existing.sending || existing.manifest != manifest) {
                    throw IllegalArgumentException("immutable_manifest_changed")
                } else {
                    existing
                }
                // A zero-chunk transfer will never receive any chunks, so the empty preallocated
                // file is hash-checked and completed at once.
                if (manifest.chunkCount == 0) {
                    require(MessageDigest.isEqual(AttachmentRules.digest(File(current.path)), manifest.sha256.toByteArray()))
                    val complete = current.copy(state = "complete")
                    store.updateTransfer(complete)
                    ack(complete)
                } else if (current.state == "complete") ack(current) else request(current)
            }
            FrameType.FRAME_TYPE_ATTACHMENT_REQUEST -> {
                val request = AttachmentRequest.parseFrom(plain)
                val row = store.transfer(id) ?: throw IllegalStateException("transfer_missing")
                // Only the sending side answers requests, and requested indices are bounded by
                // chunkCount. Chunks that the bitmap already marks as delivered are not queued
                // again.
                require(row.sending && request.transferId == e.objectId)
                val requested = AttachmentRules.ranges(request.requestedChunkRangesList, row.manifest.chunkCount)
                sendWindow.request(id, requested.filter { row.bitmap[it] == 0.toByte() })
                pumpChunks()
            }
            FrameType.FRAME_TYPE_ATTACHMENT_CHUNK -> {
                val chunk = AttachmentChunk.parseFrom(plain)
                var row = store.transfer(id) ?: throw IllegalStateException("transfer_missing")
                require(!row.sending && row.state != "cancelled")
                require(e.flags == 1 && chunk.transferId == e.objectId && chunk.chunkIndex == e.chunkIndex)
                val index = chunk.chunkIndex
                // The offset must equal index*CHUNK, and the payload length must match the
                // expected size, which is shorter only for the last chunk.
                require(index in 0 until row.manifest.chunkCount && chunk.plaintextOffset == index.toLong() * AttachmentRules.CHUNK)
                val expected = minOf(AttachmentRules.CHUNK.toLong(), row.manifest.plaintextSize - chunk.plaintextOffset).toInt()
                require(chunk.chunk.size() == expected)
                RandomAccessFile(row.path, "rw").use {
                    it.seek(chunk.plaintextOffset)
                    // A duplicate chunk is compared against the bytes already on disk: identical
                    // data just gets re-acked, while different data is rejected.
                    if (row.bitmap[index] == 1.toByte()) {
                        val existing = ByteArray(expected)
                        it.readFully(existing)
                        if (!MessageDigest.isEqual(existing, chunk.chunk.toByteArray())) {
                            throw IllegalArgumentException("immutable_chunk_changed")
                        }
                    } else {
                        // The chunk is written and synced before its bitmap bit is set, so the
                        // stored bitmap never claims data that isn't on disk.
                        it.write(chunk.chunk.toByteArray())
                        it.fd.sync()
                    }
                }
                if (row.bitmap[index] == 0.toByte()) {
                    // The bitmap is copied so the loaded row isn't changed in place, and addExact
                    // throws rather than letting the revision wrap.
                    val bitmap = row.bitmap.copyOf().also { it[index] = 1 }
                    row = row.copy(bitmap = bitmap, revision = Math.addExact(row.revision, 1))
                    // Once every chunk is present, the size and SHA-256 are checked. On a mismatch
                    // the transfer is cancelled, the peer is told the reason, and the method
                    // returns before acking.
                    if (AttachmentRules.complete(bitmap, row.manifest.chunkCount)) {
                        val sizeMatches = File(row.path).length() == row.manifest.plaintextSize
                        val hashMatches = sizeMatches && MessageDigest.isEqual(AttachmentRules.digest(File(row.path)), row.manifest.sha256.toByteArray())
                        if (hashMatches) row = row.copy(state = "complete") else {
                            row = row.copy(state = "cancelled")
                            store.updateTransfer(row)
                            send(
                                FrameType.FRAME_TYPE_ATTACHMENT_CANCEL,
                                e.objectId.toByteArray(),
                                AttachmentCancel.newBuilder()
                                    .setTransferId(row.manifest.transferId)
                                    .setReason(ErrorCode.ERROR_CODE_ATTACHMENT_HASH_MISMATCH)
                                    .build()
                                    .toByteArray(),
                                row.revision,
                            )
                            changed()
                            return
                        }
                    }
                    store.updateTransfer(row)
                }
                // Every chunk, including duplicates, is acked, and the remaining gaps are
                // requested again.
                ack(row)
                if (row.state != "complete") request(row)
            }
            FrameType.FRAME_TYPE_ATTACHMENT_ACK -> {
                val ack = AttachmentAck.parseFrom(plain)
                val row = store.transfer(id) ?: throw IllegalStateException("transfer_missing")
                require(row.sending && ack.transferId == e.objectId)
                val received = AttachmentRules.ranges(ack.receivedChunkRangesList, row.manifest.chunkCount)
                // The ack's complete flag must agree with whether every chunk is listed.
                require(ack.complete == (received.size == row.manifest.chunkCount))
                // The envelope flags are treated as the receiver's revision. A lower revision is
                // stale and is ignored without calling changed.
                if (e.flags < row.remoteRevision) return
                val previous = row.bitmap.indices.filter { row.bitmap[it] == 1.toByte() }.toSet()
                // Acks must be cumulative. With {0,1} stored at revision 3, an ack of {0,1,2} at
                // revision 3 is rejected, at revision 4 it is accepted, and {0,2} at revision 5 is
                // rejected because chunk 1 disappeared.
                if (!received.containsAll(previous) || (e.flags == row.remoteRevision && received != previous)) {
                    throw IllegalArgumentException("non_cumulative_ack")
                }
                // The bitmap is rebuilt from the ack, so the peer's view replaces ours.
                val bitmap = ByteArray(row.bitmap.size) { if (received.contains(it)) 1 else 0 }
                val updated = row.copy(bitmap = bitmap, remoteRevision = e.flags, state = if (ack.complete) "complete" else "sending")
                store.updateTransfer(updated)
                sendWindow.acknowledge(id, received)
                // A complete transfer needs nothing more queued, and the transport is flushed.
                if (ack.complete) {
                    sendWindow.cancel(id)
                    transport.flush()
                }
                pumpChunks()
            }
            FrameType.FRAME_TYPE_ATTACHMENT_CANCEL -> {
                val cancel = AttachmentCancel.parseFrom(plain)
                require(cancel.transferId == e.objectId)
                // A cancel for an unknown id is tolerated. Pumping continues so that other
                // transfers in the window keep moving.
                store.transfer(id)?.let { store.updateTransfer(it.copy(state = "cancelled")) }
                sendWindow.cancel(id)
                pumpChunks()
            }
            else -> throw IllegalStateException("invalid_attachment_frame")
        }
        changed()
    }
}
