/*
 * Renders one error-colored text label that reports how many ids the selected list holds, for use
 * as RowScope content.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

private class DeleteSelectedLabel(
    private val selected: SnapshotStateList<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Each "%@" in the text from tr is replaced by the list size, so three ids show "3";
        // reading size from the snapshot list makes the label recompose when the selection
        // changes.
        Text(tr("ios.delete_selected_files_value.82538ad48d").replace("%@", selected.size.toString()), color = MaterialTheme.colorScheme.error)
    }
}
