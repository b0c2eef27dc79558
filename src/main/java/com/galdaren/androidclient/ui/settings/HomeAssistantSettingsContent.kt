/*
 * Builds the Home Assistant settings column: an enabled-versus-total entity count, search and
 * domain filter fields, a hidden-entities switch, and two actions. Loading hands the filter states
 * to the settings state, while refreshing sends a fixed action name and response section.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.tr

import org.json.JSONObject

/**
 * The filters live in states the caller owns, so edits here are written back to them and the load
 * action reads their current values.
 */
@Composable
internal fun homeAssistantSettingsContent(home: JSONObject, state: SettingsState, queryState: MutableState<String>, domainState: MutableState<String>, hiddenState: MutableState<Boolean>): @Composable ColumnScope.() -> Unit = {
    ValueRow(tr("Entities"), "${home.optInt("enabled_count")} / ${home.optInt("entity_count")}")
    DraftField("Search entities", queryState.value, { queryState.value = it })
    DraftField("ios.category.a3c686e711", domainState.value, { domainState.value = it })
    SwitchRow(tr("Include hidden or missing entities"), hiddenState.value, onCheckedChange = { hiddenState.value = it })
    ActionButton("Load entities", state, action = { state.homeAssistantLoad(queryState, domainState, hiddenState) })
    ActionButton(
        "Refresh entities",
        state,
        action = { state.action("home_assistant.refresh_entities", "home_assistant_entities") }
    )
}
