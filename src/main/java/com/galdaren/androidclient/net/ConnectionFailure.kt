/*
 * Maps bridge protocol errors and proxy HTTP errors onto ConnectionFailure, an exception carrying
 * a short state string, whether to retry, and a retry delay. The state is one of five fixed
 * strings, and that string is also the exception message.
 */
package com.galdaren.androidclient.net

import galdaren.bridge.v2.GaldarenBridgeV2

class ConnectionFailure(
    val state: String,
    val retryable: Boolean,
    val retryAfterMillis: Long = 0,
) : IllegalStateException(state) {
    companion object {
        fun from(error: GaldarenBridgeV2.ProtocolError): ConnectionFailure = when (error.code) {
            GaldarenBridgeV2.ErrorCode.ERROR_CODE_REVOKED -> ConnectionFailure("revoked", false)
            GaldarenBridgeV2.ErrorCode.ERROR_CODE_ENTITLEMENT_DENIED -> ConnectionFailure("entitlement_denied", false)
            // An expired token is treated as a retryable outage rather than an authentication
            // failure. The server's suggested delay is capped at 300000 ms (five minutes).
            GaldarenBridgeV2.ErrorCode.ERROR_CODE_TOKEN_EXPIRED -> ConnectionFailure("relay_unavailable", true, error.retryAfterMs.coerceAtMost(300_000))
            GaldarenBridgeV2.ErrorCode.ERROR_CODE_AUTH_REQUIRED,
            GaldarenBridgeV2.ErrorCode.ERROR_CODE_TOKEN_INVALID,
            GaldarenBridgeV2.ErrorCode.ERROR_CODE_TOKEN_REPLAYED,
            GaldarenBridgeV2.ErrorCode.ERROR_CODE_ROLE_MISMATCH,
            GaldarenBridgeV2.ErrorCode.ERROR_CODE_IDENTITY_MISMATCH -> ConnectionFailure("authentication_failed", false)
            else -> ConnectionFailure(
                if (error.retryable) "relay_unavailable" else "protocol_error",
                error.retryable,
                error.retryAfterMs.coerceAtMost(300_000),
            )
        }

        /**
         * Branch order decides overlaps: a safeCode of "unsupported_client_version" with status
         * 503 gives a non-retryable protocol_error, because the code set is checked before the
         * status. A 401 maps to authentication_failed unless its code is entitlement_denied.
         */
        internal fun from(error: ProxyHttpException): ConnectionFailure = when {
            error.safeCode == "entitlement_denied" -> ConnectionFailure("entitlement_denied", false)
            error.safeCode == "identity_mismatch" || error.httpStatus in setOf(401, 403) ->
                ConnectionFailure("authentication_failed", false)
            error.safeCode in setOf(
                "native_wss_disabled",
                "unsupported_client_version",
                "missing_capability",
                "unsupported_capability",
                "legacy_drain_required",
            ) -> ConnectionFailure("protocol_error", false)
            // Retryable HTTP failures carry a retryAfterMillis of 0, since no delay is read from
            // the response.
            error.httpStatus in setOf(408, 425, 429) || error.httpStatus >= 500 ->
                ConnectionFailure("relay_unavailable", true)
            else -> ConnectionFailure("protocol_error", false)
        }
    }
}
