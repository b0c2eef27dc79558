/*
 * Pairs this device from a v2 bundle: it rejects other payloads or an existing pairing, pairs
 * through the proxy with manufacturer and model as the device name, then saves the credentials.
 * Under lifecycleLock it clears the database and configures the repository; any failure marks the
 * connection inactive and rethrows.
 */
package com.galdaren.androidclient.repository

import android.os.Build
import com.galdaren.androidclient.net.BridgeTransport
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun ClientRepository.pairPayload(payload: String) {
        // Only this check trims; the untrimmed payload goes to pair.
        if (!payload.trim().startsWith("galdaren://pair/v2#")) throw IllegalArgumentException("v2_bundle_required")
        if (credentials != null) throw IllegalArgumentException("already_paired")
        mutableState.update { it.copy(connection = "pairing", error = null) }
        try {
            val paired = proxy.pair(payload, "%s %s".format(Build.MANUFACTURER, Build.MODEL))
            try {
                credentialsStore.save(paired)
            } catch (caught: Exception) {
                // Log the new device out again when its credentials can't be stored.
                runCatching { proxy.request(paired.origin, "ios/device/logout", paired.token, JSONObject()) }
                throw caught
            }
            var needsStop: BridgeTransport? = null
            synchronized(lifecycleLock) {
                check(!resetting)
                database.clearAll()
                // Prefers what the store reads back, falling back to the just-paired credentials
                // when load returns null.
                credentials = credentialsStore.load() ?: paired
                needsStop = configure(credentials!!)
            }
            // The transport returned by configure is stopped after the lock is released.
            needsStop?.stop()
            // Started through the repository, which watches the session and reconnects after a loss.
            updateRunning()
        } catch (caught: Exception) {
            mutableState.update { it.copy(connection = "inactive", error = caught.message ?: "pairing_failed") }
            throw caught
        }
    }
