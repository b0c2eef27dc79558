/*
 * Lists the feature menu entries allowed by the host's capabilities, separated by dividers, with
 * each row passing its entry id to navigate.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.galdaren.androidclient.model.ClientState

@Composable
internal fun ColumnScope.MenuEntries(state: ClientState, navigate: (String) -> Unit) {
    featureMenu.filter { menuVisible(it, state.hostCapabilities) }.forEachIndexed { index, entry ->
        if (index > 0) HorizontalDivider()
        // A missing description gives an empty subtitle.
        NavRow(tr(entry.title), entry.icon, featureDescriptions[entry.id]?.let { tr(it) }.orEmpty()) { navigate(entry.id) }
    }
}
