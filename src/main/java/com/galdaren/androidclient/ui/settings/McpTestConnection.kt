/*
 * Runs a connection test as a loop over server snapshots, where each snapshot's state either
 * finishes the test, throws, opens browser authorization and submits its callback URL, or waits a
 * second and polls status. The operation ID is kept in the shared Ref so a caller holding it can
 * cancel, and only completion clears it.
 */
package com.galdaren.androidclient.ui.settings

import android.content.Context
import com.galdaren.androidclient.net.McpOAuthSession
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.text
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun runTestConnection(
    state: McpState,
    profile: JSONObject,
    browser: McpOAuthSession,
    operationId: Ref.ObjectRef<String?>,
    context: Context
) {
    val test = state.operation("test", profile)
    if (text(profile.child("draft"), "authenticationMode") == "oauth") test.put("redirectURI", browser.redirectURI)
    var snapshot = state.request(test)
    // Blank IDs become null, which leaves nothing for an outside cancel to target.
    operationId.element = text(snapshot, "operationID").ifBlank { null }
    while (true) {
        state.operationState = text(snapshot, "state")
        when (state.operationState) {
            "completed" -> {
                operationId.element = null
                state.reload()
                return
            }
            "failed", "cancelled" -> {
                // The Ref keeps its ID on this path, unlike on completion.
                throw IllegalStateException(text(snapshot, "errorCode").ifBlank { "connection_failed" })
            }
            "authorization" -> {
                val callbackUrl = browser.authorize(context, snapshot.getString("authorizationURL"))
                snapshot = state.request(
                    state.operation("callback", profile)
                        .put("operationID", operationId.element)
                        .put("attemptID", snapshot.getString("attemptID"))
                        .put("callbackURL", callbackUrl)
                )
            }
            "connecting" -> {
                // Polling needs an ID, so require throws if the start response lacked one.
                require(!operationId.element.isNullOrBlank())
                delay(1_000)
                snapshot = state.request(state.operation("status", profile).put("operationID", operationId.element))
            }
            else -> throw IllegalStateException("invalid_mcp_operation_state")
        }
    }
}
