/*
 * A retired key root that Credentials.keyFor returns only while the current time is below
 * retainUntil.
 */
package com.galdaren.androidclient.data

data class RetiredDeviceKey(val id: String, val root: ByteArray, val retainUntil: Long)
