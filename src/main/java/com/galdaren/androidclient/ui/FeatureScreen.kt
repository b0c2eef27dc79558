package com.galdaren.androidclient.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.platform.HealthScreen
import com.galdaren.androidclient.ui.platform.LocationScreen
import org.json.JSONObject

@Composable
fun FeatureScreen(controller: ClientController, state: ClientState, route: String, back: () -> Unit, navigate: (String) -> Unit) {
    when(route) {
        "usage" -> UsageScreen(controller, back)
        "scheduler" -> SchedulerScreen(controller, state, back); "assistant" -> AssistantScreen(controller, state, back) { navigate("settings/assistant") }
        "health" -> HealthScreen(controller, back); "location" -> LocationScreen(controller, back)
    }
}

@Composable
fun ProAccessNotice() {
    Group {
        Text(tr("Pro access required"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun AssistantScreen(controller: ClientController, state: ClientState, back: () -> Unit, onSettings: () -> Unit) {
    val rpc = rememberRpc(controller)
    // Assistant status is only available when the host has Pro access.
    fun refresh() {
        // hostHasProAccess is nullable, so null (not yet known) is treated the same as no access.
        if (state.hostHasProAccess == true) {
            rpc.call("personal_assistant.get")
        }
    }
    // Keyed on the access flag so the fetch runs again when it changes, e.g. from null to true.
    LaunchedEffect(state.hostHasProAccess) { refresh() }
    Page(
        tr("ios.personal_assistant.4249e32d21"),
        back,
        ::refresh,
    ) { padding ->
        Form(padding) {
            Group {
                NavRow(tr("Settings"), Icons.Default.Settings, onClick = onSettings)
            }
            if (state.hostHasProAccess != true) ProAccessNotice() else {
                RpcStatus(rpc)
                // An empty object means no status has arrived yet, so the status and runs groups
                // stay hidden.
                if (rpc.data.length() > 0) {
            Group(tr("Status")) {
                // Running takes precedence over enabled; with neither flag set the status reads
                // Paused.
                ValueRow(tr("Status"), tr(if (rpc.data.optBoolean("running")) "Running" else if (rpc.data.optBoolean("enabled")) "Enabled" else "Paused"))
                ValueRow(tr("Interval"), "${rpc.data.optInt("interval_minutes")} min")
                // Start 22 and end 7 give "22:00–07:00"; missing keys read as 0.
                ValueRow(tr("Quiet hours"), "%02d:00\u2013%02d:00".format(rpc.data.optInt("quiet_start_hour"), rpc.data.optInt("quiet_end_hour")))
                ValueRow(tr("Next check"), text(rpc.data, "next_check_at"))
                // Disabled while a call is in flight or a run is active, so a second run cannot be
                // started on top.
                Button({ rpc.call("personal_assistant.run_now") }, enabled = !rpc.busy && !rpc.data.optBoolean("running")) { Text(tr("Run now")) }
                text(child(rpc.data, "action_result"), "message").takeIf(String::isNotEmpty)?.let { Text(it) }
            }
            Group(tr("Recent runs")) {
                RunRows(objects(rpc.data, "runs"))
            }
        }
    }
}
    }
}

@Composable
fun RunRows(runs: List<JSONObject>, taskTitles: Map<String, String> = emptyMap(), showTaskId: Boolean = false) {
    if (runs.isEmpty()) Text(tr("No recent runs"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    runs.forEachIndexed { index, run ->
        if (index > 0) HorizontalDivider()
        // Falls back to the raw task_id when no title is mapped.
        if (showTaskId) Text(taskTitles[text(run, "task_id")].orEmpty().ifEmpty { text(run, "task_id") })
        ValueRow(tr(text(run, "status").replaceFirstChar { it.uppercase() }), text(run, "started_at"))
        val summary = text(run, "run_summary").ifEmpty { text(run, "summary") }
        val result = text(run, "final_message")
        if (summary.isNotEmpty()) MarkdownText(summary)
        // Skipped when it matches the summary, so the same text is not shown twice.
        if (result.isNotEmpty() && result != summary) MarkdownText(result)
        text(run, "error").takeIf(String::isNotEmpty)?.let {
            Text(text(run, "error"), color = MaterialTheme.colorScheme.error)
        }
    }
}
