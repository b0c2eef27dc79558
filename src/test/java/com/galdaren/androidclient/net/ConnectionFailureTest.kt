/*
 * Checks ConnectionFailure.from for both of its inputs: relay ProtocolError messages and
 * ProxyHttpException status/code pairs. Each maps to a connection state, a retryable flag and a
 * retry delay. The shown helper reduces a result to exactly those three values, so every case
 * compares as a Triple.
 */
package com.galdaren.androidclient.net

import galdaren.bridge.v2.GaldarenBridgeV2.ErrorCode
import galdaren.bridge.v2.GaldarenBridgeV2.ProtocolError
import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectionFailureTest {
    private fun ConnectionFailure.shown() = Triple(state, retryable, retryAfterMillis)
    /**
     * Builds a ProtocolError from the code, the error's own retryable flag and its retry-after
     * hint in milliseconds. Both flag and hint default to none.
     */
    private fun protocol(code: ErrorCode, retryable: Boolean = false, after: Long = 0) =
        ConnectionFailure.from(ProtocolError.newBuilder().setCode(code).setRetryable(retryable).setRetryAfterMs(after).build()).shown()
    private fun http(status: Int, code: String = "") = ConnectionFailure.from(ProxyHttpException(status, code)).shown()

    @Test
    fun relayErrorsMapToStatesAndRetries() {
        // For revoked and a replayed token, the error's own retryable flag is overridden: both are
        // passed true and come out not retryable with zero delay.
        assertEquals(Triple("revoked", false, 0L), protocol(ErrorCode.ERROR_CODE_REVOKED, true))
        assertEquals(Triple("entitlement_denied", false, 0L), protocol(ErrorCode.ERROR_CODE_ENTITLEMENT_DENIED))
        // An expired token becomes a retryable relay_unavailable, and its 900 000 ms hint comes
        // out as 300 000 ms. An unspecified code keeps its 2 000 ms hint unchanged. A cancelled
        // RPC is a non-retryable protocol_error.
        assertEquals(Triple("relay_unavailable", true, 300_000L), protocol(ErrorCode.ERROR_CODE_TOKEN_EXPIRED, after = 900_000))
        assertEquals(Triple("authentication_failed", false, 0L), protocol(ErrorCode.ERROR_CODE_TOKEN_REPLAYED, true))
        assertEquals(Triple("relay_unavailable", true, 2_000L), protocol(ErrorCode.ERROR_CODE_UNSPECIFIED, true, 2_000))
        assertEquals(Triple("protocol_error", false, 0L), protocol(ErrorCode.ERROR_CODE_RPC_CANCELLED))
    }

    @Test
    fun httpErrorsMapBySafeCodeFirst() {
        // The code string decides before the status: 401 with entitlement_denied gives
        // entitlement_denied, and 503 with legacy_drain_required gives a non-retryable
        // protocol_error. With no code, 403 maps to authentication_failed. For retries, 429 and
        // 502 retry and 404 does not.
        assertEquals(Triple("entitlement_denied", false, 0L), http(401, "entitlement_denied"))
        assertEquals(listOf("authentication_failed", "authentication_failed"), listOf(http(400, "identity_mismatch"), http(403)).map { it.first })
        assertEquals(Triple("protocol_error", false, 0L), http(503, "legacy_drain_required"))
        assertEquals(listOf(true, true, false), listOf(http(429), http(502), http(404)).map { it.second })
    }
}
