/*
 * Stores a Credentials value as one JSON string under the "credentials" key and parses it back,
 * with root keys carried as base64 through BridgeCrypto. load returns null when nothing is saved.
 * save throws when the write is not committed, and clear wipes the whole preferences file.
 */
package com.galdaren.androidclient.data

import android.content.Context
import com.galdaren.androidclient.crypto.BridgeCrypto
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the pairing (relay origin, device token, identities, the root key and the retired keys)
 * in the app's private preferences; commit() makes each save durable before it returns.
 */
class CredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("bridge_credentials", Context.MODE_PRIVATE)

    fun load(): Credentials? {
        // A missing entry returns null. An entry that is present but malformed, or that lacks a
        // required field, makes the JSON parser throw instead of returning null.
        val json = JSONObject(preferences.getString("credentials", null) ?: return null)
        // Saves without the retired lists load with an empty list and an empty map.
        val retired = json.optJSONArray("retired_keys") ?: JSONArray()
        val deadlines = json.optJSONObject("retired_key_deadlines") ?: JSONObject()
        return Credentials(
            json.getString("origin"), json.getString("token"), json.getString("desktop_id"), json.getString("peer_id"),
            json.getString("key_id"), BridgeCrypto.unbase64(json.getString("root")), json.getString("device_name"),
            (0 until retired.length()).map { retired.getJSONObject(it) }.map { RetiredDeviceKey(it.getString("id"), BridgeCrypto.unbase64(it.getString("root")), it.getLong("retain_until")) },
            deadlines.keys().asSequence().associateWith { deadlines.getLong(it) },
        )
    }

    fun save(credentials: Credentials) {
        val json = JSONObject().put("origin", credentials.origin).put("token", credentials.token)
            .put("desktop_id", credentials.desktopId).put("peer_id", credentials.peerId).put("key_id", credentials.keyId)
            .put("root", BridgeCrypto.b64(credentials.root)).put("device_name", credentials.deviceName)
            .put("retired_keys", JSONArray(credentials.retiredKeys.map { JSONObject().put("id", it.id).put("root", BridgeCrypto.b64(it.root)).put("retain_until", it.retainUntil) }))
            .put("retired_key_deadlines", JSONObject(credentials.retiredKeyDeadlines))
        // commit returns false when the write fails, and check then throws IllegalStateException
        // with the message credentials_not_saved.
        check(preferences.edit().putString("credentials", json.toString()).commit()) { "credentials_not_saved" }
    }

    fun clear() {
        // Removes every key in bridge_credentials, not only credentials.
        preferences.edit().clear().commit()
    }
}
