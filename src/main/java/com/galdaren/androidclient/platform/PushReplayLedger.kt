/*
 * Stores seen push keys with their expiry in shared state, so a repeat is rejected until it
 * expires.
 */
package com.galdaren.androidclient.platform

import org.json.JSONObject

object PushReplayLedger {
    fun accept(state: JSONObject, push: DecodedPush, expires: Long, now: Long): Boolean {
        require(expires > now)
        val seen = state.optJSONObject("push_seen") ?: JSONObject()
        // Entries expiring at or before now are pruned first.
        seen.keys().asSequence().toList().filter { seen.optLong(it) <= now }
            .forEach(seen::remove)
        val key = PushPayload.replayKey(push)
        if (seen.has(key)) return false
        seen.put(key, expires)
        state.put("push_seen", seen)
        return true
    }
}
