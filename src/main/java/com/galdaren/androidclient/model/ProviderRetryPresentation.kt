/*
 * Immutable details of a provider retry, including attempt counts and the next retry time.
 */
package com.galdaren.androidclient.model

data class ProviderRetryPresentation(
    val provider: String,
    val reason: String,
    val attempt: Int,
    val maxAttempts: Int,
    val nextRetryAtUnixMs: Long,
    val logicalRequestId: String
)
