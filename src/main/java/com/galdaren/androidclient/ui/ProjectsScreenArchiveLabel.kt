/*
 * Renders a row action's label from a shared archived flag, so the text follows that flag on
 * recomposition.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ProjectsScreenArchiveLabel(private val archived: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        // True shows Restore and false shows Complete.
        Text(tr(if (archived.value) "Restore" else "Complete"))
    }
}
