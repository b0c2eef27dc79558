/*
 * Implements the client side of the bridge's frame encryption and device pairing. seal and open
 * both check the envelope with validateContext. They derive per-direction traffic and nonce keys
 * from a 32-byte root with keys, build associated data with aad, and run ChaCha20-Poly1305 through
 * aead. The nonce is an HMAC over frame context and a plaintext hash, so open must decrypt first
 * and can only verify the nonce afterwards. For pairing, decodeBundle checks a pairing link before
 * pair uses the result. pair runs X25519 against the desktop's ephemeral key and seals the key id
 * and root under pairingAad. The only shared state is the SecureRandom.
 */
package com.galdaren.androidclient.crypto

import galdaren.bridge.v2.GaldarenBridgeV2
import com.google.protobuf.ByteString
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object BridgeCrypto {
    private val random = SecureRandom()
    /**
     * Cap of 524288 bytes on a serialized envelope, enforced before sealing or opening and again
     * once the sealed body is attached.
     */
    const val MAX_FRAME = 512 * 1024

    /**
     * Returns the derived seal key alongside the sealed record; it is not zeroed here, so whoever
     * receives it holds it.
     */
    data class PairingSeal(
        val sealed: GaldarenBridgeV2.SealedDeviceKey,
        val sealKey: ByteArray,
    )

    fun randomBytes(count: Int) = ByteArray(count).also(random::nextBytes)
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    fun hmac(key: ByteArray, bytes: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(bytes)
    }
    // Single-block HKDF: extract with the salt, then one expand round of 32 bytes.
    fun hkdf(key: ByteArray, salt: ByteArray, info: String): ByteArray {
        // Extract step: the salt is the HMAC key and the input key is the message; the expand step
        // appends counter byte 1, giving exactly one 32-byte HmacSHA256 block.
        val prk = hmac(salt, key)
        return hmac(prk, info.toByteArray() + byteArrayOf(1))
    }

    private fun encoded(block: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use(block)
            // Read only after the inner use block closes the DataOutputStream, which flushes it,
            // so every written byte is included.
            output.toByteArray()
        }

    // Writes a 16-bit length prefix followed by the bytes.
    private fun DataOutputStream.lp(bytes: ByteArray) {
        // writeShort keeps only the low 16 bits, so without this check a 70000-byte field would
        // get a wrong prefix; the prefix is big-endian and strings go in as UTF-8.
        require(bytes.size <= 0xffff)
        writeShort(bytes.size)
        write(bytes)
    }
    private fun DataOutputStream.lp(value: String) = lp(value.toByteArray())

    /**
     * Fields go in a fixed big-endian order; streamEpoch and objectId carry no prefix because
     * validateContext fixes both at 16 bytes.
     */
    fun aad(e: GaldarenBridgeV2.Envelope): ByteArray = encoded {
        write("galdaren.bridge.v2/aad\u0000".toByteArray())
        writeInt(e.version)
        writeInt(e.frameTypeValue)
        writeLong(e.connectionGeneration)
        lp(e.desktopId)
        lp(e.peerId)
        write(e.streamEpoch.toByteArray())
        write(e.objectId.toByteArray())
        writeLong(e.sequence)
        writeInt(e.chunkIndex)
        lp(e.crypto.keyId)
        writeInt(e.crypto.cryptoVersion)
    }

    fun keys(root: ByteArray, e: GaldarenBridgeV2.Envelope, direction: String): Pair<ByteArray, ByteArray> {
        // Any other direction string throws IllegalArgumentException.
        require(root.size == 32 && direction in setOf("mac-to-client", "client-to-mac"))
        // The salt hashes desktopId, peerId and keyId, so each peer and key id gets its own keys;
        // the two outputs differ only by their info label.
        val salt = sha256(encoded {
            write("galdaren.bridge.v2/salt/v1\u0000".toByteArray())
            lp(e.desktopId)
            lp(e.peerId)
            lp(e.crypto.keyId)
        })
        return hkdf(root, salt, "galdaren.bridge.v2/traffic/$direction/v1") to
            hkdf(root, salt, "galdaren.bridge.v2/nonce-key/$direction/v1")
    }

    // Deterministic nonce bound to the frame context and the plaintext hash.
    fun nonce(key: ByteArray, e: GaldarenBridgeV2.Envelope, direction: String, plaintext: ByteArray): ByteArray =
        hmac(key, encoded {
            write("galdaren.bridge.v2/nonce/v2\u0000".toByteArray())
            writeInt(e.frameTypeValue)
            lp(direction)
            writeLong(e.connectionGeneration)
            write(e.streamEpoch.toByteArray())
            write(e.objectId.toByteArray())
            writeLong(e.sequence)
            writeInt(e.chunkIndex)
            writeInt(e.flags)
            // The plaintext hash comes last, so two different plaintexts at the same sequence get
            // different nonces; the first 12 bytes of the HMAC are kept.
            write(sha256(plaintext))
        }).copyOf(12)

    fun aead(encrypt: Boolean, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray {
        // The tag is 128 bits, so encrypting adds 16 bytes and decrypting removes them; a tag
        // mismatch makes doFinal throw.
        require(key.size == 32 && nonce.size == 12)
        val cipher = ChaCha20Poly1305().apply {
            init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        }
        val output = ByteArray(cipher.getOutputSize(input.size))
        val size = cipher.processBytes(input, 0, input.size, output, 0)
        // getOutputSize can overestimate, so the result is trimmed to the bytes processBytes and
        // doFinal actually wrote.
        return output.copyOf(size + cipher.doFinal(output, size))
    }

    fun seal(
        root: ByteArray,
        envelope: GaldarenBridgeV2.Envelope,
        plaintext: ByteArray,
        direction: String = "client-to-mac",
    ): GaldarenBridgeV2.Envelope {
        validateContext(envelope)
        val (traffic, nonceKey) = keys(root, envelope, direction)
        val nonce = nonce(nonceKey, envelope, direction, plaintext)
        // The nonce is stored in the crypto block before aad is computed, so seal and open build
        // aad from the same envelope state.
        val crypto = envelope.crypto.toBuilder().setNonce(ByteString.copyFrom(nonce))
        val bound = envelope.toBuilder().setCrypto(crypto).build()
        val body = aead(true, traffic, nonce, aad(bound), plaintext)
        val sealed = bound.toBuilder().setBody(ByteString.copyFrom(body)).build()
        // Checked again here because validateContext saw the envelope before it had a body.
        require(sealed.serializedSize <= MAX_FRAME) { "frame_too_large" }
        return sealed
    }

    fun open(
        root: ByteArray,
        envelope: GaldarenBridgeV2.Envelope,
        direction: String = "mac-to-client",
    ): ByteArray {
        validateContext(envelope)
        // A body shorter than the 16-byte tag cannot be valid, so it is rejected before any key
        // derivation.
        require(envelope.crypto.nonce.size() == 12 && envelope.body.size() >= 16)
        val (traffic, nonceKey) = keys(root, envelope, direction)
        val plaintext = aead(
            false,
            traffic,
            envelope.crypto.nonce.toByteArray(),
            aad(envelope),
            envelope.body.toByteArray(),
        )
        // Recomputes the nonce from the decrypted plaintext and compares it in constant time; on a
        // mismatch no plaintext is returned.
        val expected = nonce(nonceKey, envelope, direction, plaintext)
        require(MessageDigest.isEqual(envelope.crypto.nonce.toByteArray(), expected)) { "nonce_mismatch" }
        return plaintext
    }

    fun validateContext(e: GaldarenBridgeV2.Envelope) {
        require(e.version == 2 && e.compressionValue == 0 && e.crypto.cryptoVersion == 2)
        // keyId must be 1 to 128 characters of letters, digits, dot, underscore or hyphen.
        require(e.desktopId.isNotBlank() && e.peerId.isNotBlank() && e.crypto.keyId.matches(Regex("[A-Za-z0-9._-]{1,128}")))
        require(e.streamEpoch.size() == 16 && e.objectId.size() == 16 && e.connectionGeneration > 0)
        require(e.serializedSize <= MAX_FRAME)
    }

    // UUIDv7: 48-bit millisecond timestamp, version and variant bits, random rest.
    fun uuid7(now: Long = System.currentTimeMillis()): String = ByteArray(16).also(random::nextBytes).let { bytes ->
        for (i in 0 until 6) bytes[i] = (now ushr (40 - i * 8)).toByte()
        // For example, now 0x0123456789AB fills bytes 0 to 5 with 01 23 45 67 89 AB; byte 6 then
        // gets version nibble 7 and byte 8 gets top bits 10.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x70).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        uuid(bytes)
    }
    fun uuid(bytes: ByteArray): String {
        require(bytes.size == 16)
        val buffer = ByteBuffer.wrap(bytes)
        // Reads two big-endian longs; uuidBytes performs the inverse.
        return UUID(buffer.long, buffer.long).toString()
    }
    fun uuidBytes(value: String): ByteArray {
        val uuid = UUID.fromString(value)
        return ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
    }
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    /**
     * Uses the standard alphabet, unlike decodeBundle, which decodes its fragment with the
     * URL-safe alphabet.
     */
    fun unbase64(value: String): ByteArray = Base64.getDecoder().decode(value)

    fun decodeBundle(value: String, nowSeconds: Long = System.currentTimeMillis() / 1000): GaldarenBridgeV2.PairingBundle {
        val uri = URI(value.trim())
        require(uri.scheme == "galdaren" && uri.host == "pair" && uri.path == "/v2" && uri.query == null && uri.userInfo == null)
        val bundle = GaldarenBridgeV2.PairingBundle.parseFrom(Base64.getUrlDecoder().decode(uri.rawFragment))
        require(bundle.protocolVersion == 2 && !bundle.pairingSessionId.isEmpty && bundle.pairingSessionId.size() <= 65535 && bundle.desktopId.isNotBlank())
        require(bundle.oneTimeSecret.size() == 32 && bundle.desktopEphemeralX25519PublicKey.size() == 32)
        // A non-expiring bundle must carry 0; otherwise, with now 1000, expiries 1001 through 1600
        // pass and 1000 or 1601 fail.
        require(if (bundle.nonExpiring) bundle.expiresAtUnixSeconds == 0L else {
            bundle.expiresAtUnixSeconds > nowSeconds && bundle.expiresAtUnixSeconds <= nowSeconds + 600
        })
        val origin = URI(bundle.relayHttpsOrigin)
        // The relay must be a bare https origin with a host, no path beyond "/", and no query,
        // fragment or user info.
        require(origin.scheme == "https" && !origin.host.isNullOrBlank() && origin.userInfo == null && origin.query == null && origin.fragment == null && origin.path.let { it == "" || it == "/" })
        return bundle
    }

    fun pair(bundle: GaldarenBridgeV2.PairingBundle, peer: String, keyId: String, root: ByteArray): PairingSeal {
        // A fresh ephemeral key pair is made on each call, so repeated pairing never reuses a
        // shared secret.
        val private = X25519PrivateKeyParameters(random)
        val shared = ByteArray(32)
        private.generateSecret(X25519PublicKeyParameters(bundle.desktopEphemeralX25519PublicKey.toByteArray(), 0), shared, 0)
        // The bundle's one-time secret salts the derivation, so the seal key depends on both the
        // X25519 exchange and the link contents.
        val sealKey = hkdf(shared, bundle.oneTimeSecret.toByteArray(), "galdaren.bridge.v2/pairing-seal/v1")
        // The raw shared secret is wiped once the seal key is derived.
        shared.fill(0)
        val key = GaldarenBridgeV2.SealedDeviceKey.newBuilder()
            .setPairingSessionId(bundle.pairingSessionId)
            .setDesktopId(bundle.desktopId)
            .setPeerId(peer)
            .setKeyId(keyId)
            .setClientEphemeralX25519PublicKey(ByteString.copyFrom(private.generatePublicKey().encoded))
            .setNonce(ByteString.copyFrom(randomBytes(12)))
            .build()
        // Plaintext is the length-prefixed keyId followed by the raw root bytes.
        val plain = encoded {
            lp(keyId)
            write(root)
        }
        // Sealed with a random 12-byte nonce and the non-fallback associated data.
        return PairingSeal(
            key.toBuilder().setCiphertextAndTag(ByteString.copyFrom(aead(true, sealKey, key.nonce.toByteArray(), pairingAad(key, bundle, false), plain))).build(),
            sealKey,
        )
    }

    fun pairingAad(s: GaldarenBridgeV2.SealedDeviceKey, b: GaldarenBridgeV2.PairingBundle, fallback: Boolean): ByteArray = encoded {
        // The fallback flag switches the domain label, so data sealed under one mode cannot
        // authenticate under the other.
        write((if (fallback) "galdaren.bridge.v2/pairing-fallback-aad/v1\u0000" else "galdaren.bridge.v2/pairing-aad/v1\u0000").toByteArray())
        writeInt(2)
        lp(s.pairingSessionId.toByteArray())
        lp(s.desktopId)
        lp(s.peerId)
        lp(s.keyId)
        // Both X25519 public keys go in raw and unprefixed, binding the ciphertext to this exact
        // key exchange.
        write(b.desktopEphemeralX25519PublicKey.toByteArray())
        write(s.clientEphemeralX25519PublicKey.toByteArray())
    }
}
