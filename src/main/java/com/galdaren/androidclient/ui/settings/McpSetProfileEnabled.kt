/*
 * Sends an enable request carrying the given flag for one profile through McpState, then reloads
 * the state.
 */
package com.galdaren.androidclient.ui.settings

import org.json.JSONObject

internal class McpSetProfileEnabled(
    private val profile: JSONObject,
    private val value: Boolean,
) : suspend (McpState) -> Unit {
    override suspend fun invoke(
        state: McpState,
    ) {
        state.request(state.operation("enable", profile).put("enabled", value))
        state.reload()
    }
}
