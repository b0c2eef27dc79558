/*
 * Fetches one skill's detail by its id, then copies the skill object, its content text and the
 * revision number into three caller-owned states.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.obj
import com.galdaren.androidclient.ui.text

import org.json.JSONObject

internal suspend fun loadWorkflowSkill(state: SettingsState, skill: JSONObject, selected: MutableState<JSONObject?>, content: MutableState<String>, revision: MutableLongState) {
    // If this request throws, none of the three states below are touched.
    val detail = state.request("skills.detail", obj("id" to skill.text("id")))
    selected.value = detail.child("skill")
    content.value = detail.child("skill").text("content")
    // optLong gives 0 when the reply has no revision.
    revision.longValue = detail.optLong("revision")
}
