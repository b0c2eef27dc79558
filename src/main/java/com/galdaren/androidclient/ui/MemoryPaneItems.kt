package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** A temporary item's summary; Edit opens it in the temporary editor, Delete asks first. */
@Composable
internal fun ColumnScope.TemporaryItemActions(item: JSONObject, rpc: RpcScreenState, temporary: MutableState<JSONObject?>, @Suppress("UNUSED_PARAMETER") archived: MutableState<Boolean>, delete: MutableState<JSONObject?>) {
    MarkdownText(text(item, "summary"))
    Row {
        TextButton({ temporary.value = item }, enabled = !rpc.busy) { Text(tr("Edit")) }
        TextButton({ delete.value = item }, enabled = !rpc.busy) { Text(tr("Delete")) }
    }
}

/** The memory check's overall status and summary. */
@Composable
internal fun ColumnScope.DoctorSummary(doctor: JSONObject) {
    ValueRow(tr("Status"), text(doctor, "status"))
    MarkdownText(text(doctor, "summary"))
}

/** One document's size against its limit and the issues found in it. */
@Composable
internal fun ColumnScope.DoctorDocument(document: JSONObject) {
    ValueRow(tr("Characters"), "${document.optInt("character_count")} / ${text(document, "character_limit")}")
    strings(document, "issues").forEach { Text(it) }
}
