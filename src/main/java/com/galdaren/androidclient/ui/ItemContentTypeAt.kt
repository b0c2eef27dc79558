/*
 * Adapts a per-entry content-type function to an index lookup into the held list.
 */
package com.galdaren.androidclient.ui

class ItemContentTypeAt(
    private val contentType: (ChatTimelineEntry) -> Any?,
    private val items: List<ChatTimelineEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
