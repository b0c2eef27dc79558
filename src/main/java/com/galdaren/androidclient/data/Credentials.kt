/*
 * Holds connection details and key roots, and picks the root for a key id.
 */
package com.galdaren.androidclient.data

data class Credentials(
    val origin: String,
    val token: String,
    val desktopId: String,
    val peerId: String,
    val keyId: String,
    val root: ByteArray,
    val deviceName: String,
    val retiredKeys: List<RetiredDeviceKey> = emptyList(),
    val retiredKeyDeadlines: Map<String,Long> = emptyMap(),
) {
    /**
     * keyId always wins; otherwise exactly one retired key with now < retainUntil must match, and
     * none, an expired one or duplicates end in an error.
     */
    fun keyFor(id: String, now: Long = System.currentTimeMillis()) = when {
        id == keyId -> root
        else -> retiredKeys.filter { it.id == id && now < it.retainUntil }.singleOrNull()?.root
            ?: error("key_not_found_or_expired")
    }
}
