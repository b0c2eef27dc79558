/*
 * This is the chat screen's composer row. A plus button opens a menu of attachment pickers and
 * voice options, a text field edits the draft, and a stop or send button sits at the end. The row
 * keeps no state of its own: it reads and writes the MutableState holders and launchers its caller
 * passes in. Every edit goes through setDraft, which updates the shown text and passes the value
 * to preferences. Every send goes through sendDraft, which uses the sending flag to refuse
 * overlapping sends, moves the attachments out, and runs the controller call on the given scope.
 * Typing, toggling hands-free or sending each clear autoSendPending.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdaren.androidclient.repository.ClientController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Attachment, draft text, dictation, and this session's work controls. */
@Composable
private fun ChatComposerRow(
    text: MutableState<String>,
    preferences: ClientPreferences,
    session: String?,
    attachments: SnapshotStateList<Uri>,
    working: Boolean,
    stopping: MutableState<Boolean>,
    scope: CoroutineScope,
    controller: ClientController,
    voice: VoiceController,
    scroll: LazyListState,
    attachmentMenu: MutableState<Boolean>,
    actionColor: Color,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    context: Context,
    captureUri: MutableState<String?>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    handsfree: MutableState<Boolean>,
    microphone: ManagedActivityResultLauncher<String, Boolean>,
    error: MutableState<String?>,
    autoSendPending: MutableState<Boolean>,
    autoSendRevision: MutableIntState,
    voiceMenu: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    chatBackground: Color,
) {
    // Bottom alignment keeps the buttons level with the last line of text as the field grows, up
    // to its 160dp cap.
    Row(
        Modifier.padding(start = 8.dp, top = 3.dp, end = 7.dp, bottom = 3.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The Box makes the dropdown open at the plus button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { attachmentMenu.value = true },
                modifier = Modifier.size(44.dp),
            ) {
                Icon(Icons.Default.Add, "Attachments", tint = actionColor)
            }
            // The menu is open while attachmentMenu is true. Dismissing it sets the flag to false,
            // and each item also clears the flag before it acts.
            DropdownMenu(
                expanded = attachmentMenu.value,
                onDismissRequest = { attachmentMenu.value = false },
            ) {
                AttachmentMenuItems(
                    attachments,
                    photoPicker,
                    context,
                    captureUri,
                    camera,
                    cameraPermission,
                    picker,
                    text,
                    voice,
                    preferences,
                    session,
                    handsfree,
                    microphone,
                    attachmentMenu,
                    error,
                    autoSendPending,
                    autoSendRevision,
                    voiceMenu,
                )
            }
        }
        // Reading the draft through the delegate means the row recomposes whenever the draft
        // changes.
        val draft by text
        // weight(1f) gives the field all the width the buttons leave. Its 44dp minimum height
        // matches the 44dp buttons.
        val composerModifier = Modifier
            .weight(1f)
            .heightIn(min = 44.dp, max = 160.dp)
            .padding(horizontal = 0.dp, vertical = 11.dp)
            .testTag("chat-composer")
        val composerTextStyle = MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
        )
        val composerCursor = SolidColor(MaterialTheme.colorScheme.primary)
        // This uses the same test as the guard in sendDraft. A draft of "  " with one attachment
        // counts as content, while "  " with no attachments does not.
        val hasDraftContent = draft.isNotBlank() || attachments.isNotEmpty()
        // Even with content, the send button is disabled while an earlier send is still in flight.
        val sendable = !sending.value && hasDraftContent
        // Any edit by hand clears autoSendPending, so typing cancels a waiting auto-send before
        // the draft is stored.
        BasicTextField(
            value = draft,
            onValueChange = { value ->
                autoSendPending.value = false
                setDraft(preferences, session, text, value)
            },
            modifier = composerModifier,
            textStyle = composerTextStyle,
            maxLines = 6,
            cursorBrush = composerCursor,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only for an empty string. A draft of spaces hides the
                    // placeholder but still does not make the row sendable.
                    if (draft.isEmpty()) {
                        Text(
                            "Message",
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    // The field is drawn after the placeholder, so typed text lies over it.
                    inner()
                }
            },
        )
        // showsStop and showsSend are checked separately, so the row shows whatever combination
        // resolve returns.
        val trailing = ComposerTrailingControl.resolve(hasDraftContent, working)
        if (trailing.showsStop) {
            IconButton(
                onClick = {
                    scope.launch {
                        // While stopping is true the button is disabled and shows a spinner, so a
                        // second tap cannot start a second stop call.
                        stopping.value = true
                        // A failed stop does not escape the coroutine. The user sees a fixed
                        // message whatever the cause.
                        runCatching {
                            controller.stop(session)
                        }.onFailure { error.value = "Failed to stop generation" }
                        // This runs after success or failure alike, so the button always comes
                        // back.
                        stopping.value = false
                    }
                },
                modifier = Modifier.size(44.dp).testTag("chat-stop"),
                enabled = !stopping.value,
            ) {
                // The spinner takes the icon's place only while the stop call is running.
                if (stopping.value) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                else Icon(Icons.Default.Stop, "Stop generation")
            }
        }
        if (trailing.showsSend) IconButton(
            onClick = {
                sendDraft(
                    attachments,
                    voice,
                    scope,
                    sending,
                    text,
                    autoSendPending,
                    controller,
                    session,
                    scroll,
                    error,
                    preferences,
                )
            },
            modifier = Modifier
                .size(44.dp)
                .testTag("chat-send"),
            enabled = sendable,
        ) {
            // When the row is not sendable, the icon is tinted with the chat background color
            // instead of the action color.
            Icon(
                Icons.AutoMirrored.Filled.Send,
                "Send",
                tint = if (sendable) actionColor else chatBackground,
            )
        }
    }
}

/** The attachment button's menu: the pickers, and dictation and hands-free for this draft. */
@Composable
private fun AttachmentMenuItems(
    attachments: SnapshotStateList<Uri>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    context: Context,
    captureUri: MutableState<String?>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    text: MutableState<String>,
    voice: VoiceController,
    preferences: ClientPreferences,
    session: String?,
    handsfree: MutableState<Boolean>,
    microphone: ManagedActivityResultLauncher<String, Boolean>,
    attachmentMenu: MutableState<Boolean>,
    error: MutableState<String?>,
    autoSendPending: MutableState<Boolean>,
    autoSendRevision: MutableIntState,
    voiceMenu: MutableState<Boolean>,
) {
    // Each item closes the menu before it acts.
    val item: @Composable (String, () -> Unit) -> Unit = { label, action ->
        DropdownMenuItem(text = { Text(tr(label)) }, onClick = { attachmentMenu.value = false; action() })
    }
    // ImageAndVideo limits the system picker to images and videos. The chosen URIs go to whatever
    // handles photoPicker's result.
    item("Choose photo or video") { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }
    // The URI is stored before the camera starts because this launcher returns only a Boolean, not
    // where the photo was written.
    item("Take photo") { val uri = cameraUri(context); captureUri.value = uri.toString(); camera.launch(uri) }
    // This item only asks for the CAMERA permission; no recording is started here.
    item("Record video") { cameraPermission.launch(android.Manifest.permission.CAMERA) }
    item("Choose file") { picker.launch(arrayOf("*/*")) }
    // Like the video item, this only asks for a permission, here RECORD_AUDIO.
    item("Dictate") { microphone.launch(android.Manifest.permission.RECORD_AUDIO) }
    // Switching hands-free either way also drops any auto-send that was waiting.
    item("Hands-free") { handsfree.value = !handsfree.value; autoSendPending.value = false }
    // The wrapper has already closed the attachment menu, so the voice menu opens alone.
    item("Voice") { voiceMenu.value = true }
}

/** Sets the draft shown in the composer and keeps it for the session. */
internal fun setDraft(preferences: ClientPreferences, session: String?, text: MutableState<String>, value: String) {
    // The shown text and the preferences copy are updated together. Every draft change in this row
    // comes through here, including the clear after a send.
    text.value = value
    preferences.draft(session, value)
}

/**
 * Sends the draft and its attachments; nothing happens while a send is in flight or with nothing
 * to send. The draft is cleared only after the send returns, and a failure is shown in error.
 */
internal fun sendDraft(
    attachments: SnapshotStateList<Uri>,
    voice: VoiceController,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    text: MutableState<String>,
    autoSendPending: MutableState<Boolean>,
    controller: ClientController,
    session: String?,
    scroll: LazyListState,
    error: MutableState<String?>,
    preferences: ClientPreferences,
) {
    // This is cleared before the guard, so even a send that is refused cancels a waiting
    // auto-send.
    autoSendPending.value = false
    // For example, a send is refused if one is already in flight, or if the draft is blank and
    // there are no attachments.
    if (sending.value || (text.value.isBlank() && attachments.isEmpty())) return
    // Listening stops before the draft is sent.
    voice.stopListening()
    // The copy is what gets sent. The list is cleared at once, so the composer shows no
    // attachments while the send runs.
    val copy = attachments.toList()
    attachments.clear()
    // The flag is set before the coroutine starts, so a second tap in the same frame is stopped by
    // the guard.
    sending.value = true
    scope.launch {
        runCatching {
            // The text is read when the coroutine runs, not when the button was tapped.
            controller.send(text.value, copy, session)
            // This is reached only if send returns without throwing, so a failed send leaves the
            // typed text in place.
            setDraft(preferences, session, text, "")
            error.value = null
            // The list scrolls to the newest message only after the draft is cleared and the error
            // is reset.
            ScrollToLatest(scroll)(this)
        }.onFailure { failure -> error.value = failure.message ?: "Send failed" }
        // The flag is reset on both paths, so the send button becomes usable again.
        sending.value = false
    }
}
