/*
 * Pairs a settings action callback with the title and detail text describing it.
 */
package com.galdaren.androidclient.ui.settings

data class PendingSettingsAction(
    val title: String,
    val detail: String,
    val action: () -> Unit,
)
