/*
 * Checks two parsers of host JSON. HostSubscription.proAccess reads a subscription snapshot as
 * true, false or null, where null means unknown. HostCapabilities.fromPermissions turns a
 * permissions object into a set of capability ids. Each subscription case starts from the snapshot
 * helper's baseline and changes only one or two keys, so each asserted outcome rests on that
 * change alone.
 */
package com.galdaren.androidclient.model

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostRulesTest {
    /**
     * Builds the baseline snapshot, which proAccess reads as entitled. The given pairs are put
     * after the baseline keys, and JSONObject.put replaces, so a pair overrides a baseline value.
     * A null value is stored as JSONObject.NULL, so a key can be present but null.
     */
    private fun snapshot(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
        put("schema_version", 1)
        put("scope", "conversation_user_input")
        put("state", "active")
        put("can_submit_user_message", true)
        pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
    }

    @Test
    fun proAccessNeedsAnEntitledStateAndNoReason() {
        // The baseline alone gives true. Each later line flips one key and gives false: a state
        // other than active, a false can_submit_user_message, any reason_code, or freshness set to
        // verification_required.
        assertEquals(true, HostSubscription.proAccess(snapshot()))
        assertEquals(false, HostSubscription.proAccess(snapshot("state" to "expired")))
        assertEquals(false, HostSubscription.proAccess(snapshot("can_submit_user_message" to false)))
        assertEquals(false, HostSubscription.proAccess(snapshot("reason_code" to "billing")))
        assertEquals(false, HostSubscription.proAccess(snapshot("freshness" to "verification_required")))
    }

    @Test
    fun proAccessIsUnknownForUnrecognisedSnapshots() {
        // Null, not false, is the answer for input the parser does not recognise: a schema version
        // of 2, an unknown state, a channel with no authority, or an authority with no channel.
        // The last line shows that direct_trial is accepted when it is paired with channel direct.
        assertNull(HostSubscription.proAccess(snapshot("schema_version" to 2)))
        assertNull(HostSubscription.proAccess(snapshot("state" to "paused")))
        assertNull(HostSubscription.proAccess(snapshot("channel" to "play")))
        assertNull(HostSubscription.proAccess(snapshot("authority" to "direct_trial")))
        assertEquals(true, HostSubscription.proAccess(snapshot("authority" to "direct_trial", "channel" to "direct")))
    }

    @Test
    fun capabilitiesFallBackToTheLegacySetWithoutMetadataVersion() {
        // With no metadata_version key, the result is the fixed legacy set of four capabilities.
        assertEquals(setOf("terminal", "notes", "messages", "browser"), HostCapabilities.fromPermissions(JSONObject()))
        // The list mixes a valid id, a blank id, a bare string and a repeat of the valid id. Only
        // one "mail" survives, so blank ids and non-objects are dropped and repeats collapse in
        // the set.
        val groups = JSONArray().put(JSONObject().put("id", "mail")).put(JSONObject().put("id", " ")).put("x")
            .put(JSONObject().put("id", "mail"))
        assertEquals(setOf("mail"), HostCapabilities.fromPermissions(JSONObject().put("metadata_version", 1).put("capability_groups", groups)))
        // With metadata_version present but no capability_groups, the result is the empty set, not
        // the legacy set.
        assertEquals(emptySet<String>(), HostCapabilities.fromPermissions(JSONObject().put("metadata_version", 1)))
    }
}
