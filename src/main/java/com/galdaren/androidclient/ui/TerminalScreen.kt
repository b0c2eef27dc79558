package com.galdaren.androidclient.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.galdaren.androidclient.repository.ClientController

/** The host's terminal sessions; a picked session shows its command, output and input controls. */
@Composable
fun TerminalScreen(controller: ClientController, back: () -> Unit) {
    val rpc = rememberRpc(controller)
    val session = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val kill = remember { mutableStateOf(false) }
    // Lists the sessions until one is picked, then reads its output from the start; the read is
    // merged, as the writes' replies are, so one reply shape serves the session view.
    fun refresh() = if (session.value.isEmpty()) rpc.call("terminal.list") else rpc.call("terminal.read", obj("id" to session.value, "offset" to 0), merge = true)
    LaunchedEffect(session.value) { refresh() }
    val terminal = child(rpc.data, "terminal")
    // Back first leaves the session for the list.
    Page(tr("Terminal"), { if (session.value.isEmpty()) back() else session.value = "" }, { refresh() }) { padding ->
        Form(padding) {
            RpcStatus(rpc)
            if (session.value.isEmpty()) Group { objects(rpc.data, "terminals").forEach { TerminalItemContent(it, session)(this) } }
            else {
                Group { TerminalInfo(terminal) }
                Group { TerminalOutputBlock(rpc.data) }
                Group { TerminalInputRow(rpc, input, terminal, session, kill) }
            }
        }
    }
    // Abnormal Stop asks first, then stops the process at once.
    if (kill.value) Confirm(tr("Abnormal Stop"), text(terminal, "command"), { kill.value = false }) {
        kill.value = false
        rpc.call("terminal.interrupt", obj("id" to session.value, "force" to true), merge = true)
    }
}

internal fun setTerminalSession(session: MutableState<String>, id: String) { session.value = id }
