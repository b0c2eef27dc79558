// Stand-in for the relay and the desktop host, which can't be had here; test sources only.
// Serves the relay's HTTPS endpoints and the bridge WebSocket on https://localhost:<port> with a
// certificate it makes for itself (trusted by a run through the PKCS12 trust store it writes), makes
// pairing links naming that origin, and answers as the desktop host from HostDesktop's data file.
// Start: see README.md ("Stand-ins"); tests use the API below in their own process.
package com.galdaren.standin

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.repository.MainActivityProjection
import com.google.protobuf.ByteString
import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamState
import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamUpdate
import galdaren.bridge.v2.GaldarenBridgeV2.BridgeEvent
import galdaren.bridge.v2.GaldarenBridgeV2.EventKind
import galdaren.bridge.v2.GaldarenBridgeV2.PairingBundle
import galdaren.bridge.v2.GaldarenBridgeV2.RPCRequest
import galdaren.bridge.v2.GaldarenBridgeV2.RPCResponse
import galdaren.bridge.v2.GaldarenBridgeV2.RPCState
import galdaren.bridge.v2.GaldarenBridgeV2.SealedDeviceKey
import galdaren.bridge.v2.GaldarenBridgeV2.ToolActivitySnapshot
import java.io.File
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Protocol
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONArray
import org.json.JSONObject

class StandInHost(
    dataFile: File = File("target/standin/host-data.json"),
    seed: File = File("stubs/host-data.json"),
    // Certificate and trust store stay here across runs and tests, so a trust set once keeps working.
    directory: File = File("target/standin"),
) {
    val desktop = HostDesktop(dataFile, seed)
    val files = HostFiles(this)
    val trustStore = File(directory, "standin-truststore.p12")
    private val certificate = certificate(File(directory, "standin-certificate.pem"))
    private var server: MockWebServer? = null
    var port = 0
        private set
    val origin get() = "https://localhost:$port"
    @Volatile internal var hostGeneration = 0L
    private val generations = AtomicLong(System.currentTimeMillis())
    internal val sessions = CopyOnWriteArrayList<BridgeSession>()
    private class Pairing(val bundle: PairingBundle, val key: X25519PrivateKeyParameters, var used: Boolean = false)
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val connectionTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val verifyReplies = ConcurrentHashMap<String, Pair<String, JSONObject>>()
    private val rpcReplies = object : LinkedHashMap<String, RPCResponse>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, RPCResponse>?) = size > 2_000
    }
    private val streams = CopyOnWriteArrayList<Stream>()
    private class Stream(val messageId: ByteArray, val session: String?, @Volatile var cancelled: Boolean = false)

    init {
        // A stop ends the streams of the chat it names: the main chat's, or the project's.
        val stopStreams = { session: String? -> streams.filter { it.session.equals(session, true) }.forEach { it.cancelled = true }; JSONObject().put("ok", true) }
        desktop.handlers["conversation.stop"] = { stopStreams(null) }
        desktop.handlers["projects.stop"] = { p -> stopStreams(p.getString("session_id")) }
        desktop.handlers["approvals.respond"] = desktop.handlers.getValue("approvals.respond").let { respond -> { p -> respond(p).also { syncAvailable() } } }
        desktop.received = { id -> files.incoming[id]?.takeIf { it.state == "complete" }?.manifest?.let { JSONObject().put("id", id).put("name", it.sanitizedName).put("mime", it.sanitizedMime) } }
        desktop.replies = { session, text, after ->
            val id = UUID.randomUUID().toString(); val reply = desktop.answer(text).first
            stream(id, ByteString.copyFrom(BridgeCrypto.uuidBytes(id)), session, reply) { desktop.projectReply(session, id, reply, after) }
        }
    }

    fun start(port: Int = 0): StandInHost = synchronized(this) {
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("galdaren-standin", certificate.certificate) }
            .let { store -> trustStore.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) } }
        hostGeneration = generations.incrementAndGet()
        server = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
            dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = http(request) }
            // An explicit port makes MockWebServer reuse the address, so a restart can bind it again.
            start(if (port != 0) port else java.net.ServerSocket(0).use { it.localPort })
        }
        this.port = server!!.port
        this
    }

    fun stop() = synchronized(this) {
        server?.close(); server = null
        sessions.forEach { it.close() }; sessions.clear()
    }

    /** Stops, reloads the data file and starts again on the same port (a new host generation). */
    fun restart(): StandInHost { stop(); desktop.reload(); return start(port) }

    /** Points this process's default TLS trust at the stand-in's certificate. */
    fun trustInProcess() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** A fresh one-time pairing link naming this origin; by default it expires in 595 s. */
    fun pairingLink(expiresAtSeconds: Long = System.currentTimeMillis() / 1000 + 595): String {
        val code = BridgeCrypto.uuid(BridgeCrypto.randomBytes(16))
        val key = X25519PrivateKeyParameters(java.security.SecureRandom())
        val bundle = PairingBundle.newBuilder().setProtocolVersion(2).setPairingSessionId(ByteString.copyFromUtf8(code))
            .setDesktopId(desktop.desktopId).setOneTimeSecret(ByteString.copyFrom(BridgeCrypto.randomBytes(32)))
            .setDesktopEphemeralX25519PublicKey(ByteString.copyFrom(key.generatePublicKey().encoded))
            .setExpiresAtUnixSeconds(expiresAtSeconds).setRelayHttpsOrigin(origin).build()
        pairings[code] = Pairing(bundle, key)
        return "galdaren://pair/v2#" + Base64.getUrlEncoder().withoutPadding().encodeToString(bundle.toByteArray())
    }

    /** A copy of the stored host data; `edit` changes it (and writes the working copy). */
    fun data(): JSONObject = synchronized(desktop) { JSONObject(desktop.data.toString()) }
    fun <T> edit(block: (JSONObject) -> T): T = desktop.edit(block)

    /** Appends a host event (by default an assistant message) and tells connected clients. */
    fun injectEvent(content: JSONObject, kind: EventKind = EventKind.EVENT_KIND_MESSAGE): String {
        val id = BridgeCrypto.uuid7(); val now = System.currentTimeMillis()
        desktop.append(id, kind.number, now, now + WEEK, content)
        syncAvailable()
        return id
    }

    private fun syncAvailable() = sessions.forEach { it.syncAvailable() }

    internal fun device(token: String?): JSONObject? =
        desktop.devices().objects().firstOrNull { token != null && it.getString("token") == token && !it.optBoolean("revoked") }

    /** Redeems a one-time connection token for its (verified, unrevoked) device. */
    internal fun redeem(token: String): JSONObject? = connectionTokens.remove(token)
        ?.takeIf { it.second > System.currentTimeMillis() }
        ?.let { (id, _) -> desktop.devices().objects().firstOrNull { it.getString("device_id") == id && it.has("root") && !it.optBoolean("revoked") } }

    internal fun nextGeneration() = generations.incrementAndGet()

    /** One reply per RPC id: the client resends pending RPCs, and a resend gets the first answer. */
    internal fun answer(request: RPCRequest): RPCResponse = synchronized(rpcReplies) {
        rpcReplies.getOrPut(BridgeCrypto.uuid(request.rpcId.toByteArray())) {
            val result = runCatching { desktop.rpc(request.method, JSONObject(request.payload.toStringUtf8())) }.getOrNull()
            RPCResponse.newBuilder().setRpcId(request.rpcId).setState(if (result != null) RPCState.RPC_STATE_COMPLETED else RPCState.RPC_STATE_FAILED)
                .apply { result?.let { setResult(ByteString.copyFromUtf8(it.toString())) } }.build()
        }
    }

    /**
     * A client event: the host appends it under the same id and, for a message, streams a reply
     * (text updates, then the reply event under the id MainActivityProjection.nativeFinalEventId
     * gives, with HostFiles' receipt for a message with files).
     */
    internal fun submit(event: BridgeEvent, peerId: String) {
        val id = BridgeCrypto.uuid(event.eventId.toByteArray())
        val content = synchronized(desktop) {
            if (desktop.events().any { it.getString("id") == id }) return
            JSONObject(event.content.toStringUtf8()).also { desktop.append(id, event.kindValue, event.createdAtUnixMs, event.createdAtUnixMs + WEEK, it) }
        }
        syncAvailable()
        if (event.kind != EventKind.EVENT_KIND_SUBMISSION || content.optString("text").isBlank() && HostFiles.transferIds(content).isEmpty()) return
        val (text, suggestions) = desktop.answer(content.getString("text"))
        val replyId = MainActivityProjection.nativeFinalEventId(desktop.desktopId, peerId, id)
        stream(replyId, event.eventId, null, text) {
            val now = System.currentTimeMillis()
            desktop.append(replyId, EventKind.EVENT_KIND_MESSAGE_VALUE, now, now + WEEK,
                JSONObject().put("role", "assistant").put("text", text).put("followup_suggestions", JSONArray(suggestions)).put("attachments", files.reply(content)))
        }
    }

    /**
     * Streams [text] as the reply [replyId] to [origin] (in a project's chat when [session] is set),
     * then [land]s it and tells clients to sync. A stop ends the stream with a cancelled
     * tool-activity update instead; the app drops a project's live reply only on a cancelled update,
     * so one also ends a project's stream once its reply is stored.
     */
    private fun stream(replyId: String, origin: ByteString, session: String?, text: String, land: () -> Unit) {
        val stream = Stream(BridgeCrypto.uuidBytes(replyId), session).also(streams::add)
        val update = AssistantStreamUpdate.newBuilder().setMessageId(ByteString.copyFrom(stream.messageId))
            .setRunId(ByteString.copyFrom(BridgeCrypto.randomBytes(16))).setAttemptId(ByteString.copyFrom(BridgeCrypto.randomBytes(16))).setDecisionSequence(1)
            .apply { session?.let { setSessionId(ByteString.copyFrom(BridgeCrypto.uuidBytes(it))) } }
        val cancelled = { update.setState(AssistantStreamState.ASSISTANT_STREAM_STATE_CANCELLED).setAccumulatedVisibleText("")
            .setToolActivity(ToolActivitySnapshot.newBuilder().setOriginId(origin)).build() }
        thread(isDaemon = true, name = "standin-stream") {
            try {
                for (step in 1..STREAM_STEPS) {
                    Thread.sleep(STREAM_STEP_MILLIS)
                    update.setUpdateSequence(step.toLong())
                    if (stream.cancelled) {
                        sessions.forEach { it.streamUpdate(cancelled()) }
                        return@thread
                    }
                    val frame = update.setState(if (step == STREAM_STEPS) AssistantStreamState.ASSISTANT_STREAM_STATE_AWAITING_FINAL else AssistantStreamState.ASSISTANT_STREAM_STATE_STREAMING)
                        .setAccumulatedVisibleText(text.take(text.length * step / STREAM_STEPS)).build()
                    sessions.forEach { it.streamUpdate(frame) }
                }
                land()
                syncAvailable()
                if (session != null) { update.setUpdateSequence(STREAM_STEPS + 1L); sessions.forEach { it.streamUpdate(cancelled()) } }
            } finally { streams.remove(stream) }
        }
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body.toString()).build()
    private fun refuse(code: Int, error: String) = json(code, JSONObject().put("error", error))

    private fun http(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.removePrefix("/")
        if (path == "v2/bridge/connect" && request.headers["Upgrade"].equals("websocket", true)) {
            return MockResponse.Builder().addHeader("Sec-WebSocket-Protocol", "galdaren.bridge.v2").webSocketUpgrade(BridgeSession(this)).build()
        }
        if (path == "standin/pairing-link") return MockResponse.Builder().body(pairingLink() + "\n").build()
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        if (path == "ios/pair/complete") return synchronized(desktop) { completePairing(body) }
        val device = synchronized(desktop) { device(request.headers["Authorization"]?.removePrefix("Bearer ")) }
            ?: return refuse(401, "unauthorized")
        return synchronized(desktop) {
            when (path) {
                "ios/rpc/request" -> if (body.optString("action") == "pairing.verify") verify(device, body) else refuse(400, "unsupported_capability")
                "ios/rpc/responses" -> json(200, JSONObject().put("responses", JSONArray(verifyReplies.values
                    .filter { it.first == device.getString("device_id") && it.second.getString("request_id") == request.url.queryParameter("request_id") }
                    .map { it.second })))
                "ios/native/delivery-ack" -> {
                    body.optJSONArray("rpc_request_ids")?.let { ids -> repeat(ids.length()) { verifyReplies.remove(ids.getString(it)) } }
                    json(200, JSONObject())
                }
                "ios/device/logout" -> {
                    desktop.edit { device.put("revoked", true) }
                    sessions.filter { it.deviceId == device.getString("device_id") }.forEach { it.revoke() }
                    json(200, JSONObject())
                }
                "v2/bridge/token" -> if (!device.has("root")) refuse(403, "identity_mismatch") else {
                    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(BridgeCrypto.randomBytes(32))
                    connectionTokens[token] = device.getString("device_id") to System.currentTimeMillis() + 60_000
                    json(200, JSONObject().put("connection_token", token))
                }
                "ios/device/push-token" -> {
                    desktop.edit { device.put("push", JSONObject().put("token", body.opt("token")).put("platform", body.opt("platform")).put("sound", body.opt("sound"))) }
                    json(200, JSONObject())
                }
                else -> refuse(404, "not_found")
            }
        }
    }

    // A pairing code is good once, before its bundle expires.
    private fun completePairing(body: JSONObject): MockResponse {
        val pairing = pairings[body.optString("code")]
        if (pairing == null || pairing.used || pairing.bundle.expiresAtUnixSeconds <= System.currentTimeMillis() / 1000) return refuse(400, "invalid_pairing_code")
        pairing.used = true
        val id = (desktop.devices().objects().maxOfOrNull { it.getString("device_id").toLong() } ?: 100L) + 1
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(BridgeCrypto.randomBytes(32))
        desktop.edit { desktop.devices().put(JSONObject().put("device_id", id.toString()).put("token", token).put("name", body.optString("device_name"))
            .put("target_type", body.optString("target_type")).put("pairing_code", body.getString("code"))) }
        return json(200, JSONObject().put("device_token", token).put("device_id", id))
    }

    // Opens the sealed device key (X25519 with the bundle's ephemeral key, the pairing-seal HKDF and
    // the pairing AAD), keeps the device root, and queues the reply with a fallback sealed under
    // the same key and the fallback AAD.
    private fun verify(device: JSONObject, body: JSONObject): MockResponse {
        val requestId = body.getString("request_id")
        val reply = runCatching {
            val pairing = pairings.getValue(device.getString("pairing_code"))
            val sealed = SealedDeviceKey.parseFrom(BridgeCrypto.unbase64(JSONObject(body.getString("payload")).getString("sealed_device_key")))
            require(sealed.pairingSessionId == pairing.bundle.pairingSessionId && sealed.desktopId == desktop.desktopId && sealed.peerId == device.getString("device_id"))
            val shared = ByteArray(32).also { pairing.key.generateSecret(X25519PublicKeyParameters(sealed.clientEphemeralX25519PublicKey.toByteArray(), 0), it, 0) }
            val key = BridgeCrypto.hkdf(shared, pairing.bundle.oneTimeSecret.toByteArray(), "galdaren.bridge.v2/pairing-seal/v1")
            val plain = BridgeCrypto.aead(false, key, sealed.nonce.toByteArray(), BridgeCrypto.pairingAad(sealed, pairing.bundle, false), sealed.ciphertextAndTag.toByteArray())
            val length = ((plain[0].toInt() and 0xff) shl 8) or (plain[1].toInt() and 0xff)
            require(plain.size == 2 + length + 32 && String(plain, 2, length) == sealed.keyId)
            desktop.edit { device.put("key_id", sealed.keyId).put("root", BridgeCrypto.b64(plain.copyOfRange(2 + length, plain.size))) }
            val nonce = BridgeCrypto.randomBytes(12)
            val fallback = JSONObject().put("desktop_id", desktop.desktopId).put("peer_id", sealed.peerId).put("key_id", sealed.keyId).toString().toByteArray()
            JSONObject().put("success", true).put("key_id", sealed.keyId).put("crypto_version", 2).put("fallback_nonce", BridgeCrypto.b64(nonce))
                .put("fallback_ciphertext", BridgeCrypto.b64(BridgeCrypto.aead(true, key, nonce, BridgeCrypto.pairingAad(sealed, pairing.bundle, true), fallback)))
        }.getOrElse { JSONObject().put("success", false).put("error", it.message ?: "verification_failed") }
        verifyReplies[requestId] = device.getString("device_id") to JSONObject().put("request_id", requestId).put("payload", reply.toString())
        return json(200, JSONObject().put("ok", true))
    }

    private fun certificate(file: File): HeldCertificate =
        runCatching { HeldCertificate.decode(file.readText()).takeIf { it.certificate.notAfter.time > System.currentTimeMillis() + WEEK }!! }.getOrElse {
            HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").duration(365, TimeUnit.DAYS).build()
                .also { file.parentFile.mkdirs(); file.writeText(it.certificatePem() + it.privateKeyPkcs8Pem()) }
        }

    companion object {
        const val TRUST_STORE_PASSWORD = "standin"
        const val WEEK = 7L * 24 * 3600 * 1000
        const val STREAM_STEPS = 4
        var STREAM_STEP_MILLIS = 150L

        /** Arguments: [port (default 8443)] [working copy of the data file (default target/standin/host-data.json)]. */
        @JvmStatic fun main(args: Array<String>) {
            val host = StandInHost(File(args.getOrElse(1) { "target/standin/host-data.json" })).start(args.getOrNull(0)?.toInt() ?: 8443)
            println("Stand-in relay and desktop host at ${host.origin}")
            println("Trust store: ${host.trustStore.absolutePath} (PKCS12, password $TRUST_STORE_PASSWORD); run the app with")
            println("  -Djavax.net.ssl.trustStore=${host.trustStore.absolutePath} -Djavax.net.ssl.trustStorePassword=$TRUST_STORE_PASSWORD -Djavax.net.ssl.trustStoreType=PKCS12")
            println("Pairing link (one use, 10 minutes; a new one: GET ${host.origin}/standin/pairing-link):")
            println(host.pairingLink())
            Thread.currentThread().join()
        }
    }
}
