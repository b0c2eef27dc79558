// Stand-in for the desktop host's pushes (test sources only), which a push service would carry to the phone (none
// can be had here): a test hands the data this makes to the app's FirebaseMessagingService.
package com.galdaren.standin

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.google.protobuf.ByteString
import galdaren.bridge.v2.GaldarenBridgeV2.CryptoHeader
import galdaren.bridge.v2.GaldarenBridgeV2.Envelope
import galdaren.bridge.v2.GaldarenBridgeV2.EventKind
import galdaren.bridge.v2.GaldarenBridgeV2.FrameType
import org.json.JSONObject

/**
 * A push's data as PushPayload.decode reads it, for the paired device [deviceId]: an alert carries
 * the preview (with the project and widget update, when given) sealed as a host EVENT frame; a
 * "background" push carries the widget alone. A widget update is also appended to the host's
 * stream, so the push and the synced event share id and sequence.
 */
fun StandInHost.push(
    deviceId: String,
    preview: String?,
    projectId: String? = null,
    widget: JSONObject? = null,
    presentation: String = if (preview == null) "background" else "alert",
    sound: String? = null,
): Map<String, String> = synchronized(desktop) {
    val device = desktop.devices().objects().first { it.getString("device_id") == deviceId }
    val id = BridgeCrypto.uuid7(); val now = System.currentTimeMillis()
    val sequence = widget?.let { desktop.append(id, EventKind.EVENT_KIND_WIDGET_UPDATE_VALUE, now, now + StandInHost.WEEK, it) }
        ?: maxOf(1L, desktop.events().lastOrNull()?.getLong("sequence") ?: 1L)
    val plaintext = if (presentation == "background") widget!! else
        JSONObject().put("v", 1).put("notification_preview", preview).put("project_session_id", projectId).put("widget_update", widget)
    val frame = BridgeCrypto.seal(BridgeCrypto.unbase64(device.getString("root")), Envelope.newBuilder().setVersion(2)
        .setFrameType(FrameType.FRAME_TYPE_EVENT).setDesktopId(desktop.desktopId).setPeerId(deviceId).setConnectionGeneration(hostGeneration)
        .setStreamEpoch(ByteString.copyFrom(BridgeCrypto.uuidBytes(desktop.epoch()))).setObjectId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id)))
        .setSequence(sequence).setCrypto(CryptoHeader.newBuilder().setKeyId(device.getString("key_id")).setCryptoVersion(2)).build(),
        plaintext.toString().toByteArray(), "mac-to-client")
    val sealed = JSONObject().put("desktop_id", desktop.desktopId).put("peer_id", deviceId)
        .put("event_id", BridgeCrypto.b64(frame.objectId.toByteArray())).put("object_id", BridgeCrypto.b64(frame.objectId.toByteArray()))
        .put("sequence", sequence).put("sequence_watermark", sequence).put("revision", 0).put("connection_generation", frame.connectionGeneration)
        .put("stream_epoch", BridgeCrypto.b64(frame.streamEpoch.toByteArray())).put("key_id", frame.crypto.keyId)
        .put("crypto_version", 2).put("nonce", BridgeCrypto.b64(frame.crypto.nonce.toByteArray()))
        .put(if (presentation == "background") "encrypted_widget_v1" else "encrypted_preview_v2", BridgeCrypto.b64(frame.body.toByteArray()))
    mapOf("galdaren" to sealed.toString(), "presentation" to presentation, "expires_at_unix_ms" to (now + 3_600_000).toString()) +
        listOfNotNull(sound?.let { "sound" to it })
}
