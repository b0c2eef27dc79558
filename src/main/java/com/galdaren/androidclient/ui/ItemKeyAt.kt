/*
 * Turns a per-entry key function into one taking a list index, reading the entry from items.
 */
package com.galdaren.androidclient.ui

class ItemKeyAt(
    private val key: (ChatTimelineEntry) -> Any,
    private val items: List<ChatTimelineEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
