package com.galdaren.androidclient.ui.settings

/**
 * Data class: drafts with equal id, name and value compare equal.
 */
internal data class McpHeaderDraft(val id: String, val name: String, val value: String)
