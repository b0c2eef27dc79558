package com.galdaren.androidclient.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.model.Project
import com.galdaren.androidclient.repository.ClientController
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the header needs, and invoking it draws the header row. The title, read toggle,
 * voice menu and main menu all share the same session, voice and preference objects.
 */
private class ChatScreenHeader(
    private val chatBackground: Color,
    private val session: String,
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The background comes before statusBarsPadding so the tint reaches under the status bar.
        // The 58 dp minimum height is measured below that inset and includes the 4 dp vertical
        // padding.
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
            // weight with fill = false lets the title shrink when space runs out but never
            // stretch, so the action pill on the right always keeps its full width.
            Surface(
                modifier = Modifier.weight(1f, fill = false),
                shape = CircleShape,
                color = chatBackground,
                shadowElevation = 1.dp
            ) {
                ChatScreenTitle(session, projects, scope, controller, error, actionColor, state, project)
            }
            // A fixed gap that stays at 10 dp even when the title is squeezed.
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
                    // The DropdownMenu is placed relative to this Box, so the voice menu opens
                    // from the read toggle's top-left corner rather than from the whole header.
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(
                            // Stops ongoing speech, otherwise toggles reading replies aloud
                            onClick = {
                                if (voice.speaking) voice.stopSpeaking()
                                else preferences.readReplies(!preferences.readReplies)
                            },
                            Modifier.size(46.dp).testTag("chat-read-toggle")
                        ) { ChatScreenReadIcon(voice, preferences, actionColor) }
                        // Visibility follows voiceMenu alone. Dismissing it, for example by
                        // tapping outside, only clears that flag and changes no voice settings.
                        DropdownMenu(
                            expanded = voiceMenu.value,
                            onDismissRequest = { voiceMenu.value = false }
                        ) {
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
