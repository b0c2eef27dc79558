/*
 * Orders chat messages by createdAt using compareValues, earliest first.
 */
package com.galdaren.androidclient.repository

import com.galdaren.androidclient.model.ChatMessage

object ChatMessageCreatedAtComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.createdAt, b.createdAt)
}
