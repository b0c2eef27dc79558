/*
 * Renders one terminal entry from a JSON object as a navigation row showing its command, working
 * directory and running state. Tapping the row passes the entry's "id" and the shared session
 * state to setTerminalSession.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class TerminalItemContent(
    private val item: JSONObject,
    private val session: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) =
        NavRow(
            text(item, key = "command"),
            subtitle = text(item, key = "workdir") + " · " + tr(
                if (item.optBoolean("is_running")) "Running" else "Finished",
            ),
            onClick = remember(item) {
                {
                    // The id is read at click time from the remembered item, so the handler
                    // changes only when a different item is passed.
                    val sessionId = text(item, key = "id")
                    setTerminalSession(session, sessionId)
                }
            },
        )
}
