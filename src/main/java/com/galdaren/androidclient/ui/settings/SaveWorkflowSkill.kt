/*
 * Saves edited skill content via "skills.save", sending the item's id as name along with the known
 * revision, then copies the returned skill, content and revision into the caller's state.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text
import org.json.JSONObject

internal suspend fun SettingsState.saveWorkflowSkill(
    item: JSONObject,
    content: MutableState<String>,
    revision: MutableLongState,
    selected: MutableState<JSONObject?>
) {
    val body = obj(
        "name" to item.text("id"),
        "category" to item.text("category"),
        "content" to content.value,
        "expected_revision" to revision.longValue
    )
    val res = request("skills.save", body)
    selected.value = res.child("skill")
    content.value = res.child("skill").text("content")
    // The next save or delete sends this stored value as expected_revision.
    revision.longValue = res.optLong("revision")
}
