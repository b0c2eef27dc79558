/*
 * Shows a terminal's command in monospace, then rows for its working directory, its status and, if
 * present, its exit code, all read from one JSON object.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import org.json.JSONObject

/** Terminal command details shown below the header. */
@Composable
internal fun ColumnScope.TerminalInfo(terminal: JSONObject) {
    Text(
        text(terminal, "command"),
        fontFamily = FontFamily.Monospace,
    )
    ValueRow(tr("Working directory"), text(terminal, "workdir"))
    // optBoolean gives false when is_running is absent, so a missing flag shows Finished.
    ValueRow(tr("Status"), tr(if (terminal.optBoolean("is_running")) "Running" else "Finished"))
    if (terminal.has("exit_code")) ValueRow(tr("Exit code"), text(terminal, "exit_code"))
}
