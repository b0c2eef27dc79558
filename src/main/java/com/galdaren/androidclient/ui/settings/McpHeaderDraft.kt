package com.galdaren.androidclient.ui.settings

/**
 * Data class: drafts with equal id, name, value and removed flag compare equal. original is the
 * stored header's id, blank for a header not saved yet; a removed stored header is kept, flagged.
 */
internal data class McpHeaderDraft(val id: String, val name: String, val value: String, val removed: Boolean = false) {
    val original: String get() = id
}
