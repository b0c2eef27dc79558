/*
 * Groups an event's identity and ordering fields with an optional preview, session id and JSON
 * widget.
 */
package com.galdaren.androidclient.platform

import org.json.JSONObject

data class DecodedPush(
    val eventId: String,
    val epoch: String,
    val sequence: Long,
    val preview: String?,
    val sessionId: String?,
    val widget: JSONObject?,
)
