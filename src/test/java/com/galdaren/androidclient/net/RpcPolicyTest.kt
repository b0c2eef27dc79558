/*
 * Checks RpcPolicy's per-method rules for bridge RPCs: whether a method is idempotent, whether it
 * may run only live, its deadline, and whether a call is ephemeral. Each assert maps a list of
 * inputs to a list of results, so a case's position pairs it with its expected value.
 */
package com.galdaren.androidclient.net

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RpcPolicyTest {
    @Test
    fun methodsGetSemanticsDeadlinesAndPersistence() {
        assertEquals(listOf(true, false), listOf("projects.list", "projects.send").map(RpcPolicy::idempotent))
        assertEquals(listOf(true, true, false), listOf("health.sync", "user_location.update", "user_location.get").map(RpcPolicy::liveOnly))
        // Passed true, conversation.stop gets 5 000 ms and settings.secret.get gets 15 000 ms.
        // projects.send passed false gets 900 000 ms, which is fifteen minutes.
        assertEquals(listOf(5_000L, 15_000L, 900_000L), listOf(
            RpcPolicy.deadlineMillis("conversation.stop", true), RpcPolicy.deadlineMillis("settings.secret.get", true),
            RpcPolicy.deadlineMillis("projects.send", false)))
        val secret = JSONObject().put("api_key", "x")
        val nested = JSONObject().put("account", secret)
        // A location update and the portal login are ephemeral even with empty params.
        // mac_settings.update is ephemeral only when api_key sits at the top level of its params,
        // not when it is nested one level down. projects.send is not ephemeral even with an
        // api_key.
        assertEquals(listOf(true, true, true, false, false), listOf(
            RpcPolicy.ephemeral("user_location.update", JSONObject()), RpcPolicy.ephemeral("settings.portal.login", JSONObject()),
            RpcPolicy.ephemeral("mac_settings.update", secret), RpcPolicy.ephemeral("mac_settings.update", nested),
            RpcPolicy.ephemeral("projects.send", secret)))
    }
}
