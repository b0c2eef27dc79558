/*
 * Builds the app settings screen as a form of groups, each filled by a small ColumnScope helper
 * that reads or writes ClientPreferences. Pairing status comes from the controller's current
 * state, and the disconnect button only raises a flag that shows a confirmation dialog. Confirming
 * launches disconnectAndClearDrafts in this screen's coroutine scope, and any failure message it
 * reports is stored in local state and passed to ErrorNotice.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController

import kotlinx.coroutines.launch

@Composable
internal fun AppSettingsScreen(
    controller: ClientController,
    preferences: ClientPreferences,
    modifier: Modifier = Modifier,
) {
    val state: ClientState = controller.state.value
    // The scope is tied to this composition, so a disconnect still running when the screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    var disconnect by remember { mutableStateOf(false) }
    // Only set by a failure reported from disconnectAndClearDrafts; nothing here sets it back to
    // null.
    var error by remember { mutableStateOf<String?>(null) }
    Form(modifier) {
        Group(tr("Language")) { languageContent(preferences) }
        Group { displayContent(preferences) }
        Group(tr("Voice")) { voiceContent(preferences) }
        Group(tr("Notifications")) { notificationContent(preferences) }
        Group(tr("Pairing")) { pairingContent(state, onDisconnect = { disconnect = true }) }
        Group { appInfoContent() }
        ErrorNotice(error)
    }
    // Unpairing is confirmed first; the drafts are cleared once the client has disconnected.
    if (disconnect) {
        // Dismissing resets the flag, which removes the dialog on the next recomposition.
        ConfirmDisconnectDialog(onDismiss = { disconnect = false }) {
            scope.launch { disconnectAndClearDrafts(controller, preferences) { error = it } }
        }
    }
}

@Composable
private fun ColumnScope.displayContent(preferences: ClientPreferences) {
    val isDark by preferences.isDarkTheme.collectAsState()
    // The label and the action both name the opposite of the collected value; when isDark is true,
    // the card reads "Switch to light mode" and pressing it calls setDarkTheme(false).
    AppCard(tr(if (isDark) "Switch to light mode" else "Switch to dark mode"), onPress = { preferences.setDarkTheme(!isDark) }) {
        AppText(tr("Theme"), fillMaxWidth = false, style = typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
        AppText(tr(if (isDark) "Dark mode" else "Light mode"), decorative = true)
    }
}

@Composable
private fun ColumnScope.languageContent(preferences: ClientPreferences) = LanguageRow(preferences).run { invoke() }

@Composable
private fun ColumnScope.voiceContent(preferences: ClientPreferences) = DictationAndReadingRows(preferences).run { invoke() }

@Composable
private fun ColumnScope.notificationContent(preferences: ClientPreferences) = SoundRow(preferences).run { invoke() }

@Composable
private fun ColumnScope.pairingContent(state: ClientState, onDisconnect: () -> Unit) {
    // The status shown reflects the state passed in from the screen.
    ValueRow(tr("Status"), tr(if (state.paired) "Paired" else "Not paired"))
    TextButton(onDisconnect, content = AppContents.disconnectButtonContent)
}

@Composable
private fun ColumnScope.appInfoContent() = AppContents.versionValueRow(this)
