/*
 * Lets the user request a timeline rebuild preview for a number of days and shows the progress of
 * a running rebuild. The Preview button calls memory.list and stores the returned preview object
 * in the caller's preview state. When the progress object is non-empty, it shows the state and
 * finished versus planned days, a pause or resume control, and any error. Both buttons stay
 * disabled while an RPC is in flight.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

import org.json.JSONObject

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ColumnScope.MemoryScreenStatusContent(
    rpc: RpcScreenState,
    progress: JSONObject,
    days: MutableState<String>,
    archived: MutableState<Boolean>,
    preview: MutableState<JSONObject?>,
) {
    OutlinedTextField(
        value = days.value,
        onValueChange =
            remember {
                { next: String -> days.value = next }
            },
        label = { Text(tr("Days")) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // The day count must parse to a positive integer, so "" or "abc" becomes 0 and disables the
    // button while "7" enables it; this also keeps toInt() in requestPreview from failing on the
    // text.
    val enabled = !rpc.busy && (days.value.toIntOrNull() ?: 0) > 0
    // The click lambda is keyed only on rpc, yet it reads days, archived and preview through their
    // MutableState holders, so a click uses the current values.
    TextButton(
        onClick =
            remember(rpc) {
                { requestPreview(rpc, days, archived, preview) }
            },
        enabled = enabled,
    ) { Text(tr("Preview")) }
    // An empty progress object means no rebuild is known, and the whole status section is hidden.
    if (progress.length() > 0) {
        ValueRow(tr("Status"), progress.text("state"))
        // Shows, for example, "3 / 7" for three finished of seven previewed days; optInt turns a
        // missing key into 0.
        ValueRow(
            tr("Completed"),
            "${progress.optInt("finishedDays")} / ${progress.child("preview").optInt("days")}",
        )
        // Pause and resume only apply while a rebuild is running or paused.
        if (progress.text("state") in listOf("running", "paused")) {
            TextButton(
                onClick =
                    remember(rpc, progress) {
                        {
                            // Pauses a running rebuild, resumes a paused one.
                            rpc.sendUpdate(
                                archived,
                                "memory.document.update",
                                obj(
                                    "timeline_operation" to "pause",
                                    "request_id" to progress.child("preview").text("id"),
                                    "paused" to (progress.text("state") == "running"),
                                ),
                            )
                        }
                    },
                enabled = !rpc.busy,
            ) { Text(if (progress.text("state") == "running") tr("Pause") else tr("Resume")) }
        }
        if (progress.text("error").isNotEmpty()) {
            Text(progress.text("error"), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Sends a preview request with the day count and the archived flag, and stores the result in the
 * caller's preview state.
 */
private fun requestPreview(
    rpc: RpcScreenState,
    days: MutableState<String>,
    archived: MutableState<Boolean>,
    preview: MutableState<JSONObject?>,
) {
    rpc.call(
        "memory.list",
        obj(
            "timeline_operation" to "preview",
            "days" to days.value.toInt(),
            "include_archived" to archived.value,
        ),
    ) {
        // optJSONObject gives null when the response has no preview, which clears any earlier
        // preview.
        preview.value = it.child("timeline_rebuild").optJSONObject("preview")
    }
}
