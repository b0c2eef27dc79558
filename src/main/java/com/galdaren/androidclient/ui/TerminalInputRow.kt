/*
 * Lets the user write stdin to a terminal session, interrupt it, or ask for an abnormal stop.
 * Typed text lives in the caller's input state, and the session id comes from session. Abnormal
 * stop only sets kill to true and leaves the caller to act on it.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Stdin, signals, and process termination controls. */
@Composable
internal fun ColumnScope.TerminalInputRow(
    rpc: RpcScreenState,
    input: MutableState<String>,
    terminal: JSONObject,
    session: MutableState<String>,
    kill: MutableState<Boolean>,
) {
    OutlinedTextField(
        input.value,
        { input.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("stdin")) },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Send needs non-empty input, no call in flight and is_running true.
        Button({
            // Appends a newline, so typing ls writes ls\n to stdin. The field is cleared in the
            // lambda passed to call, not before the call.
            rpc.call("terminal.write", obj("id" to session.value, "input" to "${input.value}\n", "offset" to 0), merge = true) { input.value = "" }
        }, enabled = input.value.isNotEmpty() && !rpc.busy && terminal.optBoolean("is_running")) { Text(tr("Send")) }
        OutlinedButton({
            rpc.call("terminal.interrupt", obj("id" to session.value), merge = true)
        }, enabled = !rpc.busy && terminal.optBoolean("is_running")) { Text(tr("Normal Stop")) }
    }
    // Unlike the two buttons above, this does not check is_running.
    TextButton({ kill.value = true }, enabled = !rpc.busy) {
        Text(tr("Abnormal Stop"))
    }
}
