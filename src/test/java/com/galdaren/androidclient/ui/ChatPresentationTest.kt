/*
 * Checks compressionPresentation, which takes a status text, two sets of titles and a
 * String-to-String lambda (the identity here) and returns a notice key with a detail, or null.
 */
package com.galdaren.androidclient.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChatPresentationTest {
    @Test
    fun onlyCompressionTitlesMakeACompressionNotice() {
        // Any other status text is no compression notice (an empty title prefix once made every one of them so).
        assertNull(compressionPresentation("Backup finished\nAll files copied", emptySet(), emptySet()) { it })
        assertEquals(
            CompressionPresentation("ios.context_compression.finished_title", "42 messages"),
            compressionPresentation("Context compressed\n42 messages", setOf("Context compressed"), emptySet()) { it },
        )
        assertEquals(
            CompressionPresentation("ios.older_chat_history_could_not_be_prepared.cf12237315", ""),
            compressionPresentation("Probíhá shrnutí historie chatu – nepodařilo se", emptySet(), emptySet()) { it },
        )
    }
}
