/*
 * Edits four optional dates held as strings in the shared map; a null or empty value means unset
 * and hides its editor.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant

@Composable
internal fun ColumnScope.TemporaryMemoryEditorDates(dates:SnapshotStateMap<String,String>,rpc:RpcScreenState){
  mapOf("starts_at" to "Start","ends_at" to "End","expires_at" to "Expires","context_from" to "Context from").forEach{(key,label)->
    SwitchRow(tr(label),!dates[key].isNullOrEmpty(),!rpc.busy,onToggle={dates[key]=if(it)Instant.now().toString()else ""})
    if(!dates[key].isNullOrEmpty())DateTimeRow(tr(label),dates[key]!!,!rpc.busy,{dates[key]=it})
  }
}
