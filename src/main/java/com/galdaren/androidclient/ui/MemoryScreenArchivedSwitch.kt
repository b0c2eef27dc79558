/*
 * Shows the include-archived switch and a Clear all button. The switch flips the archived flag
 * that MemoryScreenActions sends with its calls.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.MemoryScreenArchivedSwitch(
    archived: MutableState<Boolean>,
    temporary: MutableState<JSONObject?>,
) {
  SwitchRow(label = tr("Include archived"), checked = archived.value, onCheckedChange = { archived.value = it })
  // Assigning a fresh empty JSONObject always changes the state value, so readers of temporary
  // recompose.
  TextButton(onClick = { temporary.value = JSONObject() }, content = { Text(text = tr("Clear all"), color = MaterialTheme.colorScheme.error) })
}
