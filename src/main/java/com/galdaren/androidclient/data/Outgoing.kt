/*
 * One outgoing record: id, type code, payload bytes, deadline, state text and an optional session
 * id.
 */
package com.galdaren.androidclient.data

data class Outgoing(val id: String, val type: Int, val payload: ByteArray, val deadline: Long, val state: String, val sessionId: String?)
