/*
 * Keeps one JSON document per pairing in platform_state, keyed by a hash of the pairing's identity
 * fields. A single lock shared by all instances serialises read, update, clear and
 * publishIfCurrent, so no write can interleave with another caller's read-modify-write.
 */
package com.galdaren.androidclient.platform

import android.content.Context
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.data.Credentials
import org.json.JSONObject

/**
 * Per-pairing JSON state of the platform surfaces (widget, widget_retired_epochs, push_seen,
 * health), kept under the pairing's identity so that state never leaks to another pairing.
 */
class PlatformState(private val context: Context) {
    private val preferences = context.getSharedPreferences("platform_state", Context.MODE_PRIVATE)

    fun read(credentials: Credentials): JSONObject = synchronized(lock) {
        // A missing or unparsable entry reads as an empty object, so callers always get something
        // to modify.
        preferences.getString(identity(credentials), null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    }

    /** One atomic read-modify-write of this pairing's state. */
    fun update(credentials: Credentials, block: (JSONObject) -> Unit) = synchronized(lock) {
        // read takes the same monitor again; JVM monitors are reentrant, so this does not
        // deadlock.
        val state = read(credentials)
        block(state)
        // commit writes synchronously, so the next holder of the lock reads the new state.
        preferences.edit().putString(identity(credentials), state.toString()).commit()
    }

    fun clear() = synchronized(lock) { preferences.edit().clear().commit() }

    companion object {
        private val lock = Any()

        /**
         * Joins the four fields with NUL, hashes them with SHA-256 and writes the result as 64
         * lowercase hex characters. The separator keeps ("ab","c") and ("a","bc") apart.
         */
        fun identity(credentials: Credentials): String = BridgeCrypto.sha256(
            listOf(credentials.origin, credentials.desktopId, credentials.peerId, credentials.keyId).joinToString("\u0000").toByteArray()
        ).joinToString("") { "%02x".format(it) }

        /** Runs [block] only while [credentials] are still the stored pairing. */
        fun publishIfCurrent(context: Context, credentials: Credentials, block: () -> Unit) = synchronized(lock) {
            // Only the four identity fields are compared, so a stored pairing with a different
            // token but the same fields still counts as current.
            if (CredentialStore(context).load()?.let(::identity) == identity(credentials)) block()
        }
    }
}
