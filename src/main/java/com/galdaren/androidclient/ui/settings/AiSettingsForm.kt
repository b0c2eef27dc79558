/*
 * Wraps the AI accounts settings content in the shared Form under the screen name
 * settings_aiAccounts. A caller builds one AiSettingsForm with the settings state, path,
 * navigation callback and media flags, then invokes it with only the padding.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.ui.Form

/**
 * Holds the form's arguments so the screen can be invoked with only the scaffold padding; they
 * reach AiSettingsFormContent unchanged.
 */
internal class AiSettingsForm(
    private val state: SettingsState,
    private val path: List<String>,
    private val onNavigate: (String) -> Unit,
    private val dirtyMedia: MutableState<Boolean>,
    private val mediaReload: MutableIntState,
) {
    /** AI Accounts form. */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Form(padding, screen = "settings_aiAccounts") {
            AiSettingsFormContent(state, path, onNavigate, dirtyMedia, mediaReload)
        }
    }
}
