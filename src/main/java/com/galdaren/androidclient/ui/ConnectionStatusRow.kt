/*
 * Shows the pairing status and a disconnect button; the button only sets the shared disconnect
 * flag, leaving any disconnect work to code that reads it.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.model.ClientState

/**
 * disconnect belongs to the caller; this row only writes true to it and never resets it.
 */
class ConnectionStatusRow(private val state: ClientState, private val disconnect: MutableState<Boolean>) {
    @Composable
    operator fun ColumnScope.invoke() {
        ValueRow(tr("Status"), tr(if (state.paired) "Paired" else "Not paired"))
        TextButton(onClick = { disconnect.value = true }) {
            Text(tr("connection.disconnect"), color = MaterialTheme.colorScheme.error)
        }
    }
}
