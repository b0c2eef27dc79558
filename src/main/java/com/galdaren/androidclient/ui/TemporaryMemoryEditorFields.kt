/*
 * Binds title, kind, summary and status inputs to caller-owned MutableState holders, so every edit
 * writes straight back to the caller. While rpc.busy is true, text fields are disabled and both
 * choice fields become read-only rows showing the translated label.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.TemporaryMemoryEditorFields(rpc: RpcScreenState,kinds:List<String>,title:MutableState<String>,kind:MutableState<String>,summary:MutableState<String>,status:MutableState<String>){
  OutlinedTextField(title.value, onValueChange={title.value=it}, enabled=!rpc.busy, modifier=Modifier.fillMaxWidth(), label={Text(tr("Title"))})
  // An empty kinds list falls back to "other"; each label capitalises its first letter before
  // translation, so "task" maps to tr("Task").
  val kindOptions = kinds.ifEmpty { listOf("other") }.associateWith { tr(it.replaceFirstChar { c -> c.uppercase() }) }
  // A value missing from the options is shown untranslated.
  if (rpc.busy) ValueRow(tr("Kind"), kindOptions[kind.value] ?: kind.value) else ChoiceRow(tr("Kind"), kind.value, kindOptions) { kind.value = it }
  OutlinedTextField(summary.value, onValueChange={summary.value=it}, enabled=!rpc.busy, modifier=Modifier.fillMaxWidth(), label={Text(tr("Summary"))}, minLines=4)
  val statusOptions = mapOf("active" to tr("Active"), "resolved" to tr("settings.settings_view.completed.48099f40b6"), "cancelled" to tr("ios.server.ui.memory.cancelled"), "archived" to tr("Archived"))
  if (rpc.busy) ValueRow(tr("Status"), statusOptions[status.value] ?: status.value) else ChoiceRow(tr("Status"), status.value, statusOptions) { status.value = it }
}
