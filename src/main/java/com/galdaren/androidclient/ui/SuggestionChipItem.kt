/*
 * Shows each follow-up suggestion from the client state as a chip in one column. Tapping a chip
 * hands that suggestion, the preferences, the session and the draft text state to setDraft.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galdaren.androidclient.model.ClientState

internal class SuggestionChipItem(
    private val state: ClientState,
    private val textState: MutableState<String>,
    private val preferences: ClientPreferences,
    private val session: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column {
            state.followupSuggestions.forEach { suggestion ->
                val chipClick = remember(textState, preferences, session, suggestion) {
                    { setDraft(preferences, session, textState, suggestion) }
                }
                SuggestionChip(
                    onClick = chipClick,
                    label = { SuggestionLabel(suggestion) },
                )
            }
        }
    }
}

@Composable
private fun SuggestionLabel(suggestion: String) = Text(suggestion)
