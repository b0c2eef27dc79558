/*
 * Reads a subscription snapshot and decides whether the host accepts user messages. It returns
 * null when the schema, scope or an enum value is unrecognised, false when access is blocked, and
 * otherwise true only when submission is allowed in a permitting state.
 */
package com.galdaren.androidclient.model

import org.json.JSONObject

object HostSubscription {

    fun proAccess(snapshot: JSONObject): Boolean? {
        // optInt gives 0 for a missing schema_version, so that case returns null.
        if (snapshot.optInt("schema_version") != 1 || snapshot.optString("scope") != "conversation_user_input") {
            return null
        }
        val state = snapshot.optString("state")
        if (state !in setOf("none", "trialing", "active", "grace", "expired", "revoked", "unknown")) {
            return null
        }
        // channel and authority are optional, but any value present must be a known one.
        if (snapshot.has("channel") && !snapshot.isNull("channel") &&
            snapshot.optString("channel") !in setOf("direct", "app_store")
        ) {
            return null
        }
        if (snapshot.has("authority") && !snapshot.isNull("authority") &&
            snapshot.optString("authority") !in setOf("stripe", "storekit", "direct_trial")
        ) {
            return null
        }
        // optString gives "" for a missing channel, so a direct_trial with no channel returns
        // null.
        if (
            snapshot.optString("authority") == "direct_trial" &&
            snapshot.optString("channel") != "direct"
        ) {
            return null
        }
        if (
            snapshot.has("freshness") &&
            !snapshot.isNull("freshness") &&
            snapshot.optString("freshness") !in setOf("current", "cached", "verification_required")
        ) {
            return null
        }
        // isNull is also true for an absent key, so only a present reason_code denies.
        if (
            !snapshot.isNull("reason_code") ||
            snapshot.optString("freshness") == "verification_required"
        ) {
            return false
        }
        // State "expired" with the flag true gives false, and "active" without the flag gives
        // false.
        return snapshot.optBoolean("can_submit_user_message") &&
            state in setOf("trialing", "active", "grace")
    }
}
