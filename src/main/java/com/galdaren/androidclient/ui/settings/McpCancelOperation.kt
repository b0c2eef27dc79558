/*
 * Builds a cancel operation for the profile, adds the operation ID, and returns any failure as a
 * Result.
 */
package com.galdaren.androidclient.ui.settings

import org.json.JSONObject

internal suspend fun cancelOperation(
    state: McpState,
    profile: JSONObject,
    operationId: String
): Result<JSONObject> = runCatching {
    state.request(state.operation("cancel", profile).put("operationID", operationId))
}
