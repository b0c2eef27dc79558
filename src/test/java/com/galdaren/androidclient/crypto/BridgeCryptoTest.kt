/*
 * Checks BridgeCrypto frame sealing, key lookup in Credentials, pairing-link decoding and the
 * pairing seal. Fresh random root keys per test instance and an envelope builder with fixed header
 * fields feed seal and open. The pairing test builds a bundle around a real X25519 key pair, so it
 * can derive the seal key from the desktop side and compare it with what pair produced.
 */
package com.galdaren.androidclient.crypto

import com.galdaren.androidclient.data.Credentials
import com.galdaren.androidclient.data.RetiredDeviceKey
import com.google.protobuf.ByteString
import galdaren.bridge.v2.GaldarenBridgeV2.CryptoHeader
import galdaren.bridge.v2.GaldarenBridgeV2.Envelope
import galdaren.bridge.v2.GaldarenBridgeV2.FrameType
import galdaren.bridge.v2.GaldarenBridgeV2.PairingBundle
import java.util.Base64
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeCryptoTest {
    private val root = BridgeCrypto.randomBytes(32)
    private val retiredRoot = BridgeCrypto.randomBytes(32)

    /**
     * Only the stream epoch, object id and key id vary. Connection generation 3 is nonzero, which
     * seal needs, as the last check of the first test shows.
     */
    private fun envelope(keyId: String = "k1") = Envelope.newBuilder().setVersion(2).setFrameType(FrameType.FRAME_TYPE_EVENT)
        .setConnectionGeneration(3).setDesktopId("desk").setPeerId("7")
        .setStreamEpoch(ByteString.copyFrom(BridgeCrypto.randomBytes(16))).setObjectId(ByteString.copyFrom(BridgeCrypto.randomBytes(16)))
        .setSequence(5).setFlags(1).setCrypto(CryptoHeader.newBuilder().setKeyId(keyId).setCryptoVersion(2)).build()

    @Test
    fun sealedFrameOpensOnlyUnchangedInItsDirection() {
        val sealed = BridgeCrypto.seal(root, envelope(), "hello".toByteArray())
        // Sealing with no direction and opening with client-to-mac succeeds, so this test expects
        // seal's default direction to be client-to-mac.
        assertEquals("hello", String(BridgeCrypto.open(root, sealed, "client-to-mac")))
        // Other direction, tampered body, and flags (in the nonce, not the AAD) changed after sealing.
        assertThrows(Exception::class.java) { BridgeCrypto.open(root, sealed) }
        // Adding one to the first body byte must break authentication.
        val body = sealed.body.toByteArray().also { it[0] = (it[0] + 1).toByte() }
        assertThrows(Exception::class.java) { BridgeCrypto.open(root, sealed.toBuilder().setBody(ByteString.copyFrom(body)).build(), "client-to-mac") }
        val reflagged = sealed.toBuilder().setFlags(2).build()
        assertEquals("nonce_mismatch", assertThrows(IllegalArgumentException::class.java) { BridgeCrypto.open(root, reflagged, "client-to-mac") }.message)
        // seal refuses a connection generation of 0 with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { BridgeCrypto.seal(root, envelope().toBuilder().setConnectionGeneration(0).build(), ByteArray(1)) }
    }

    @Test
    fun credentialsFindCurrentAndUnexpiredRetiredKeys() {
        // The retired key k0 expires at 1_000; the current key k1 carries no expiry.
        val credentials = Credentials("https://relay", "t", "desk", "7", "k1", root, "phone",
            listOf(RetiredDeviceKey("k0", retiredRoot, 1_000)))
        val old = BridgeCrypto.seal(retiredRoot, envelope("k0"), "old".toByteArray(), "mac-to-client")
        // The frame's own key id selects the retired key at time 999, one before expiry. open uses
        // its default direction, which matches the mac-to-client seal.
        assertEquals("old", String(BridgeCrypto.open(credentials.keyFor(old.crypto.keyId, 999), old)))
        assertArrayEquals(root, credentials.keyFor("k1", Long.MAX_VALUE))
        // At exactly 1_000 the retired key is refused, so its expiry is exclusive; the unknown id
        // k9 is refused even at time 0.
        assertThrows(IllegalStateException::class.java) { credentials.keyFor("k0", 1_000) }
        assertThrows(IllegalStateException::class.java) { credentials.keyFor("k9", 0) }
    }

    @Test
    fun decodeBundleChecksLinkBundleAndOrigin() {
        val desktop = X25519PrivateKeyParameters(java.security.SecureRandom())
        val bundle = PairingBundle.newBuilder().setProtocolVersion(2).setPairingSessionId(ByteString.copyFromUtf8("CODE"))
            .setDesktopId("desk").setOneTimeSecret(ByteString.copyFrom(BridgeCrypto.randomBytes(32)))
            .setDesktopEphemeralX25519PublicKey(ByteString.copyFrom(desktop.generatePublicKey().encoded))
            .setExpiresAtUnixSeconds(1_600).setRelayHttpsOrigin("https://relay.example/").build()
        // The bundle bytes follow the prefix and a # as unpadded URL-safe Base64.
        fun link(b: PairingBundle, prefix: String = "galdaren://pair/v2") = prefix + "#" + Base64.getUrlEncoder().withoutPadding().encodeToString(b.toByteArray())
        // Decodes at the time 1_000 and reports only whether decoding succeeded.
        fun accepted(b: PairingBundle.Builder.() -> Unit = {}, prefix: String = "galdaren://pair/v2") =
            runCatching { BridgeCrypto.decodeBundle(link(bundle.toBuilder().apply(b).build(), prefix), 1_000) }.isSuccess
        // Accepted: the baseline expiring at 1_600, a non-expiring bundle whose expiry is 0, and
        // an origin without the trailing slash.
        assertTrue(accepted() && accepted({ setNonExpiring(true).setExpiresAtUnixSeconds(0) }) && accepted({ setRelayHttpsOrigin("https://relay.example") }))
        // Each entry changes one thing and must fail: scheme, version or query in the prefix,
        // protocol 3, no session id, a blank desktop id, a 31-byte secret, expiry 1_601 or 1_000,
        // nonExpiring with an expiry still set, plain http, and an origin with a path. Since 1_600
        // passes and 1_601 fails at time 1_000, the expiry may lie at most 600 past that time.
        val refused = listOf(
            accepted(prefix = "https://pair/v2"), accepted(prefix = "galdaren://pair/v1"), accepted(prefix = "galdaren://pair/v2?x=1"),
            accepted({ setProtocolVersion(3) }), accepted({ clearPairingSessionId() }), accepted({ setDesktopId(" ") }),
            accepted({ setOneTimeSecret(ByteString.copyFrom(ByteArray(31))) }), accepted({ setExpiresAtUnixSeconds(1_601) }),
            accepted({ setExpiresAtUnixSeconds(1_000) }), accepted({ setNonExpiring(true) }),
            accepted({ setRelayHttpsOrigin("http://relay.example") }), accepted({ setRelayHttpsOrigin("https://relay.example/api") }),
        )
        // A mismatch prints the whole list, which shows which variant was wrongly accepted.
        assertEquals(List(refused.size) { false }, refused)

        // The host opens the sealed device key with its ephemeral private key and the one-time secret.
        val seal = BridgeCrypto.pair(BridgeCrypto.decodeBundle(link(bundle), 1_000), "7", "kid", root)
        // X25519 agreement from the desktop side: the desktop private key with the client's
        // ephemeral public key taken from the seal.
        val shared = ByteArray(32).also { desktop.generateSecret(X25519PublicKeyParameters(seal.sealed.clientEphemeralX25519PublicKey.toByteArray(), 0), it, 0) }
        // The key is derived from the shared secret, the bundle's one-time secret and a fixed
        // label, and must equal the sealKey that pair returned.
        val key = BridgeCrypto.hkdf(shared, bundle.oneTimeSecret.toByteArray(), "galdaren.bridge.v2/pairing-seal/v1")
        assertArrayEquals(key, seal.sealKey)
        val plain = BridgeCrypto.aead(false, key, seal.sealed.nonce.toByteArray(), BridgeCrypto.pairingAad(seal.sealed, bundle, false), seal.sealed.ciphertextAndTag.toByteArray())
        // The plaintext is 0 and 3, matching the three-byte key id kid, then that id, then the
        // 32-byte root key.
        assertArrayEquals(byteArrayOf(0, 3) + "kid".toByteArray() + root, plain)
        // The same ciphertext fails when pairingAad gets true as its last argument, so that flag
        // changes the associated data.
        assertThrows(Exception::class.java) {
            BridgeCrypto.aead(false, key, seal.sealed.nonce.toByteArray(), BridgeCrypto.pairingAad(seal.sealed, bundle, true), seal.sealed.ciphertextAndTag.toByteArray())
        }
    }
}
