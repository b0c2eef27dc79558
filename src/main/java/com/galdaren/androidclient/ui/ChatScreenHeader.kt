/*
 * Builds the chat screen's top bar: a rounded title pill on the left and a pill of action buttons
 * on the right. ChatScreenHeader receives all its state and callbacks through its constructor, and
 * its invoke draws the row. It passes subsets of those values to private composables for the
 * title, the speaker icon, the voice dropdown and the menu icon. Mutable states such as error,
 * handsfree, text, autoSendPending and autoSendRevision belong to the caller, and this code reads
 * and writes them. The voice dropdown shows while voiceMenu is true, and code here only ever sets
 * it back to false.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. Every value comes from the caller and is read again on each
 * recomposition of invoke, so the caller must rebuild or recompose the header to reflect new
 * values.
 */
internal class ChatScreenHeader(
    private val chatBackground: Color,
    private val session: String?,
    private val projects: () -> Unit,
    private val scope: CoroutineScope,
    private val controller: ClientController,
    private val error: MutableState<String?>,
    private val actionColor: Color,
    private val state: ClientState,
    private val project: Project?,
    private val menu: () -> Unit,
    private val voice: VoiceController,
    private val preferences: ClientPreferences,
    private val voiceMenu: MutableState<Boolean>,
    private val handsfree: MutableState<Boolean>,
    private val context: Context,
    private val text: MutableState<String>,
    private val microphone: ManagedActivityResultLauncher<String, Boolean>,
    private val autoSendPending: MutableState<Boolean>,
    private val autoSendRevision: MutableIntState
) {
    /**
     * Because this is an operator invoke, a composable can draw the header by calling the instance
     * like a function.
     */
    @Composable
    operator fun invoke() {
        // The background comes before statusBarsPadding, so the tint fills the area under the
        // status bar while the content sits below it. The minimum height is measured after that
        // inset, so the bar is the status bar plus at least 58dp.
        Row(
            Modifier
                .fillMaxWidth()
                .background(chatBackground.copy(alpha = 0.97f))
                .statusBarsPadding()
                .heightIn(min = 58.dp)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight without fill lets the title shrink when space runs short, with the name
            // ellipsized, instead of pushing the action pill off screen. It does not stretch the
            // title when space is spare.
            Surface(
                modifier = Modifier.weight(1f, fill = false),
                shape = CircleShape,
                color = chatBackground,
                shadowElevation = 1.dp
            ) {
                ChatScreenTitle(session, projects, scope, controller, error, actionColor, state, project)
            }
            // Keeps a fixed 10dp gap even when the title has taken all the width it may.
            Spacer(Modifier.width(10.dp))
            Surface(
                shape = CircleShape,
                color = chatBackground,
                shadowElevation = 3.dp
            ) {
                Row(
                    Modifier.padding(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The DropdownMenu is composed in this Box whether or not the speaker button
                    // is shown. The voice menu can therefore still open, anchored to the Box, when
                    // showSpeakerOption is off.
                    Box(contentAlignment = Alignment.TopStart) {
                        // Shown when App settings turn on the speaker button.
                        if (preferences.showSpeakerOption) IconButton(
                            // Stops ongoing speech, otherwise toggles reading replies aloud
                            onClick = {
                                if (voice.speaking) voice.stopSpeaking()
                                else preferences.readReplies(!preferences.readReplies)
                            },
                            Modifier.size(46.dp).testTag("chat-read-toggle")
                        ) { ChatScreenReadIcon(voice, preferences, actionColor) }
                        DropdownMenu(
                            expanded = voiceMenu.value,
                            onDismissRequest = { voiceMenu.value = false }
                        ) {
                            // ChatScreenVoiceMenu extends ColumnScope, so it can only be called
                            // inside a column such as this menu's content.
                            ChatScreenVoiceMenu(
                                preferences,
                                handsfree,
                                context,
                                text,
                                voice,
                                session,
                                microphone,
                                voiceMenu,
                                autoSendPending,
                                autoSendRevision
                            )
                        }
                    }
                    IconButton(
                        onClick = menu,
                        Modifier.size(46.dp).testTag("chat-menu")
                    ) {
                        ChatScreenMenuIcon(actionColor)
                    }
                }
            }
        }
    }
}

/**
 * The chat's name (the project's, or the app's for the main chat) over the connection state; it
 * opens the projects. In a project the close button returns to the main chat.
 */
@Composable
private fun ChatScreenTitle(
    session: String?,
    projects: () -> Unit,
    scope: CoroutineScope,
    controller: ClientController,
    error: MutableState<String?>,
    actionColor: Color,
    state: ClientState,
    project: Project?,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = projects, modifier = Modifier.testTag("chat-title")) {
            Column {
                Text(project?.name ?: tr("shared.common.galdaren"), color = actionColor, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty key from connectionTextKey hides the status line completely, leaving
                // only the name in the title.
                connectionTextKey(state.connection).takeIf(String::isNotEmpty)?.let { key ->
                    Text(tr(key), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
        }
        // The close button depends only on session being non-null, not on project. The suspending
        // return runs in the given scope so the click handler does not block, and the error state
        // is passed along with it.
        if (session != null) IconButton(
            onClick = { scope.launch { returnToMainChat(controller, error) } },
            modifier = Modifier.testTag("chat-main"),
        ) { Icon(Icons.Default.Close, null, tint = actionColor) }
    }
}

/** Stop while speaking, otherwise whether replies are read aloud. */
@Composable
private fun ChatScreenReadIcon(voice: VoiceController, preferences: ClientPreferences, actionColor: Color) = Icon(
    when {
        // The order of these cases matters. Speaking is checked first, so Stop shows even when
        // reading replies is off, which matches the click handler that stops speech before it
        // would toggle. The tint follows only readReplies: for example, speaking with reading on
        // shows Stop in the primary color.
        voice.speaking -> Icons.Default.Stop
        preferences.readReplies -> Icons.AutoMirrored.Filled.VolumeUp
        else -> Icons.AutoMirrored.Filled.VolumeOff
    },
    null,
    tint = if (preferences.readReplies) MaterialTheme.colorScheme.primary else actionColor,
)

/** Hands-free and the dictation and reading languages. */
@Composable
private fun ColumnScope.ChatScreenVoiceMenu(
    preferences: ClientPreferences,
    handsfree: MutableState<Boolean>,
    context: Context,
    text: MutableState<String>,
    voice: VoiceController,
    session: String?,
    microphone: ManagedActivityResultLauncher<String, Boolean>,
    voiceMenu: MutableState<Boolean>,
    autoSendPending: MutableState<Boolean>,
    autoSendRevision: MutableIntState,
) {
    // Toggling hands-free also clears any pending auto-send and closes the menu. Switching it off
    // to on, for example, leaves handsfree true, autoSendPending false and voiceMenu false.
    DropdownMenuItem(
        text = { Text(tr("Hands-free")) },
        onClick = { handsfree.value = !handsfree.value; autoSendPending.value = false; voiceMenu.value = false },
    )
    // Adds the dictation and reading rows to the same menu column, below the hands-free item.
    DictationAndReadingRows(preferences).run { invoke() }
}

/**
 * Unlike the other icons here, this one has a translated content description, so the menu button
 * has an accessible label.
 */
@Composable
private fun ChatScreenMenuIcon(actionColor: Color) = Icon(Icons.Default.Menu, tr("ios.menu.57f5f5efbc"), tint = actionColor)
