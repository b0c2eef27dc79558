/*
 * Deletes the given workflow skill through a "skills.delete" request carrying the current
 * revision, then clears the selection and issues "skills.list".
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.obj
import org.json.JSONObject

internal suspend fun SettingsState.deleteWorkflowSkill(
    item: JSONObject,
    revision: MutableLongState,
    selected: MutableState<JSONObject?>
) {
    val body = obj(
        "id" to item.text("id"),
        "expected_revision" to revision.longValue,
        "confirmed" to true
    )
    request("skills.delete", body)
    // The selection is cleared only after the delete request returns.
    selected.value = null
    request("skills.list")
}
