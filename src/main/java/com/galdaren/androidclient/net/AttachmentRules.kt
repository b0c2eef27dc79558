/*
 * Checks an incoming attachment manifest against fixed limits, expands acknowledged sequence
 * ranges into chunk indices, tests a per-chunk bitmap for completion and hashes a file with
 * SHA-256. Every check uses require, so any broken rule throws IllegalArgumentException.
 */
package com.galdaren.androidclient.net

import galdaren.bridge.v2.GaldarenBridgeV2
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object AttachmentRules {
    const val CHUNK = 256 * 1024
    const val MAX_SIZE = 50L * 1024 * 1024

    fun validate(
        m: GaldarenBridgeV2.AttachmentManifest,
        now: Long = System.currentTimeMillis(),
    ) {
        require(m.transferId.size() == 16)
        require(m.plaintextSize in 0..MAX_SIZE)
        require(m.sha256.size() == 32)
        require(m.chunkSize == CHUNK)
        // chunkCount must equal the ceiling of size over CHUNK: 600000 bytes gives (600000 +
        // 262143) / 262144 = 3, and a zero-byte file needs zero chunks.
        require(m.chunkCount == ((m.plaintextSize + CHUNK - 1) / CHUNK).toInt())
        // Expiry must lie strictly after now and no more than seven days ahead.
        require(m.expiresAtUnixMs in (now + 1)..(now + 7L * 24 * 60 * 60 * 1000))
        val name = m.sanitizedName
        // Length is counted in UTF-8 bytes (1 to 255), not characters.
        require(name.toByteArray(Charsets.UTF_8).size in 1 until 256)
        require(name == name.trim())
        require(name !in listOf(".", ".."))
        require(name.none { it == '/' || it == '\\' || it.isISOControl() })
        val mime = m.sanitizedMime
        require(mime.toByteArray(Charsets.UTF_8).size in 1 until 128)
        require(Regex("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+").matches(mime))
    }

    /**
     * At most 32 ranges are accepted. With count 10, [0..2],[4..5] gives {0,1,2,4,5}, while
     * [0..2],[3..4] is rejected because 3 is not greater than 2 + 1. An empty list gives an empty
     * set.
     */
    fun ranges(value: List<GaldarenBridgeV2.SequenceRange>, count: Int): Set<Int> {
        require(value.size <= 32)
        // Starting at -2 lets the first range begin at index 0, since 0 > -1.
        var previous = -2L
        val result = mutableSetOf<Int>()
        value.forEach {
            // Ranges must be ascending and separated by at least one missing index.
            require(
                it.startInclusive >= 0 &&
                    it.endInclusive >= it.startInclusive &&
                    it.endInclusive < count &&
                    it.startInclusive > previous + 1,
            )
            previous = it.endInclusive
            for (i in it.startInclusive..it.endInclusive) result.add(i.toInt())
        }
        return result
    }

    /**
     * Every byte must be exactly 1. An empty bitmap with count 0 counts as complete.
     */
    fun complete(bitmap: ByteArray, count: Int): Boolean =
        bitmap.size == count && bitmap.all { it == 1.toByte() }

    fun digest(file: File): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sha.update(buffer, 0, read)
            }
        }
        return sha.digest()
    }
}
