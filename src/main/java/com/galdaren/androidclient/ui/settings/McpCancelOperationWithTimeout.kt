/*
 * Caps the cancel request at three seconds with withTimeoutOrNull, so callers must handle null as
 * well as a failed Result.
 */
package com.galdaren.androidclient.ui.settings

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal suspend fun cancelOperationWithTimeout(
    state: McpState,
    profile: JSONObject,
    operationId: String
): Result<JSONObject>? = withTimeoutOrNull(3_000) { cancelOperation(state, profile, operationId) }
