/*
 * Checks and decrypts push and snapshot payloads into DecodedPush values. decode and snapshot
 * check size and expiry, then pass a JSON object to decrypt. decrypt checks identity and ids,
 * rebuilds a bridge event envelope and opens it with the credential key for its key id. It then
 * reads the plaintext as a widget update or a preview. replayKey gives PushReplayLedger its dedup
 * string.
 */
package com.galdaren.androidclient.platform

import galdaren.bridge.v2.GaldarenBridgeV2
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.Credentials
import com.google.protobuf.ByteString
import org.json.JSONObject
import java.util.UUID

object PushPayload {
    fun decode(
        data: Map<String, String>,
        c: Credentials,
        now: Long = System.currentTimeMillis(),
    ): DecodedPush {
        // Only the UTF-8 sizes of the values count toward the 8,192 bytes; keys are not counted.
        require(data.values.sumOf { it.toByteArray().size } <= 8_192) { "push_too_large" }
        val expiry = data.getValue("expires_at_unix_ms").toLong()
        // Expiry must be strictly after now and at most 28 days ahead, so expiry equal to now
        // fails and now+1 passes.
        require(expiry > now && expiry <= now + 28 * 24 * 60 * 60_000L) { "push_expired" }
        require(data["presentation"] in setOf("alert", "background"))
        return decrypt(JSONObject(data.getValue("galdaren")), c, data["presentation"] == "background", now)
    }

    fun snapshot(
        response: JSONObject,
        c: Credentials,
        now: Long = System.currentTimeMillis(),
    ): DecodedPush {
        // Snapshots have a tighter cap, measured on the whole serialized response.
        require(response.toString().toByteArray().size <= 4_096)
        // The copy lets the puts below leave response unchanged.
        val j = JSONObject(response.getJSONObject("galdaren").toString())
        val expiry = j.getLong("expires_at_unix_ms")
        require(expiry > now && expiry <= now + 28 * 24 * 60 * 60_000L) { "snapshot_expired" }
        // Snapshots reuse object_id as event_id and sequence as watermark, so decrypt's equality
        // and sequence checks hold; only a present encrypted_widget_v1 makes them background.
        j.put("event_id", j.getString("object_id"))
            .put("sequence_watermark", j.getLong("sequence"))
        return decrypt(j, c, j.has("encrypted_widget_v1"), now)
    }

    private fun decrypt(
        j: JSONObject,
        c: Credentials,
        background: Boolean,
        now: Long = System.currentTimeMillis(),
    ): DecodedPush {
        require(j.getString("desktop_id") == c.desktopId && j.getString("peer_id") == c.peerId) {
            "push_identity_mismatch"
        }
        val event = BridgeCrypto.unbase64(j.getString("event_id"))
        val objectId = BridgeCrypto.unbase64(j.getString("object_id"))
        // Both ids must decode to the same 16 bytes with at least one nonzero byte.
        require(event.contentEquals(objectId) && event.size == 16 && event.any { it != 0.toByte() })
        val sequence = j.getLong("sequence")
        val revision = j.getLong("revision")
        // revision is bounded to unsigned 32 bits because it goes into the int flags; values above
        // Int.MAX_VALUE become negative there.
        require(sequence > 0 && sequence <= j.getLong("sequence_watermark") &&
            revision in 0..0xffff_ffffL)
        val body = BridgeCrypto.unbase64(if (background) {
            j.getString("encrypted_widget_v1")
        } else {
            j.getString("encrypted_preview_v2")
        })
        require(body.size in 16..2_048)
        // The envelope uses the local desktop and peer ids plus the JSON crypto fields as input to
        // BridgeCrypto.open.
        val envelope = GaldarenBridgeV2.Envelope.newBuilder()
            .setVersion(2)
            .setFrameType(GaldarenBridgeV2.FrameType.FRAME_TYPE_EVENT)
            .setDesktopId(c.desktopId)
            .setPeerId(c.peerId)
            .setConnectionGeneration(j.getLong("connection_generation"))
            .setStreamEpoch(ByteString.copyFrom(BridgeCrypto.unbase64(j.getString("stream_epoch"))))
            .setObjectId(ByteString.copyFrom(objectId))
            .setSequence(sequence)
            .setFlags(revision.toInt())
            .setCrypto(GaldarenBridgeV2.CryptoHeader.newBuilder()
                .setKeyId(j.getString("key_id"))
                .setCryptoVersion(j.getInt("crypto_version"))
                .setNonce(ByteString.copyFrom(BridgeCrypto.unbase64(j.getString("nonce")))))
            .setBody(ByteString.copyFrom(body))
            .build()
        val key = c.keyFor(envelope.crypto.keyId, now)
        val decrypted = BridgeCrypto.open(key, envelope)
        // The decrypted bytes are zeroed even if conversion throws; the String itself stays in
        // memory.
        val plaintext = try {
            String(decrypted, Charsets.UTF_8)
        } finally {
            decrypted.fill(0)
        }
        // Non-JSON plaintext gives null instead of throwing, so plain text falls to the last
        // branch.
        val wrapper = runCatching { JSONObject(plaintext) }.getOrNull()
        val preview: String?
        val session: String?
        val widget = if (background) {
            preview = null
            session = null
            wrapper ?: error("invalid_widget")
        } else if (wrapper?.has("v") == true) {
            require(wrapper.getInt("v") == 1)
            preview = plainText(wrapper.getString("notification_preview"), 500)
            // optString gives an empty string when absent and the literal null is dropped;
            // UUID.fromString throws on bad ids and normalizes the rest.
            session = wrapper.optString("project_session_id")
                .takeIf { it.isNotBlank() && it != "null" }
                ?.let { UUID.fromString(it).toString() }
            wrapper.optJSONObject("widget_update")
        } else {
            preview = plainText(plaintext, 500)
            session = null
            null
        }
        widget?.let {
            // A widget needs schema 1, revision at least 0, and a creation time from 1 to 5
            // minutes after now.
            require(it.getInt("schema_version") == 1 && it.getLong("revision") >= 0 &&
                it.getLong("created_at_unix_ms").let { created ->
                    created >= 1 && created <= now + 300_000
                })
        }
        return DecodedPush(
            BridgeCrypto.uuid(event),
            BridgeCrypto.uuid(envelope.streamEpoch.toByteArray()),
            sequence,
            preview,
            session,
            widget,
        )
    }

    /**
     * Example: "<b>Hi</b> *there*\n\n[x]" becomes "Hi there x", then is cut to limit chars.
     */
    fun plainText(text: String, limit: Int): String =
        text.replace(Regex("</?[A-Za-z][A-Za-z0-9:-]*(?:\\s[^<>]*)?/?>"), " ")
            .replace(Regex("[*_`#\\[\\]]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(limit)

    /**
     * A change in epoch, event or sequence gives a new key.
     */
    fun replayKey(push: DecodedPush): String =
        "${push.epoch}:${push.eventId}:${push.sequence}"
}
