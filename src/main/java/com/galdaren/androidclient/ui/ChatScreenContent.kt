/*
 * Draws the chat composer: status banners for reading aloud, listening and a pending automatic
 * send, the chips of picked attachments, the text field with its attachment, voice and send
 * controls, and a disclaimer. Every piece of state arrives from the caller as a MutableState, so
 * the caller's launchers and other code see the same values this screen writes. A send takes the
 * typed text and a copy of the attachments to ClientController.send on the given scope and clears
 * the text only once that call returns. A finished dictation appends its transcript to the text
 * and, outside hands-free mode, starts a three-second countdown that ends in that same send.
 */
package com.galdaren.androidclient.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.galdaren.androidclient.model.ChatAttachment
import com.galdaren.androidclient.repository.ClientController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.File

@Composable
internal fun ChatScreenContent(
    chatBackground: Color,
    voice: VoiceController,
    attachments: SnapshotStateList<Uri>,
    autoSendPendingState: MutableState<Boolean>,
    countdownState: MutableIntState,
    context: Context,
    previewState: MutableState<ChatAttachment?>,
    textState: MutableState<String>,
    preferences: ClientPreferences,
    session: String?,
    working: Boolean,
    stoppingState: MutableState<Boolean>,
    scope: CoroutineScope,
    clientController: ClientController,
    scroll: LazyListState,
    attachmentMenuState: MutableState<Boolean>,
    actionColor: Color,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    captureUriState: MutableState<String?>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    handsfreeState: MutableState<Boolean>,
    microphone: ManagedActivityResultLauncher<String, Boolean>,
    errorState: MutableState<String?>,
    autoSendRevisionState: MutableIntState,
    voiceMenuState: MutableState<Boolean>,
    sendingState: MutableState<Boolean>,
) {
    // The screen owns these states; local delegates keep the reads and writes below plain.
    var autoSendPending by autoSendPendingState
    var countdown by countdownState
    var preview by previewState
    var text by textState
    var stopping by stoppingState
    var attachmentMenu by attachmentMenuState
    var captureUri by captureUriState
    var handsfree by handsfreeState
    var error by errorState
    var autoSendRevision by autoSendRevisionState
    var voiceMenu by voiceMenuState
    var sending by sendingState
    // The composer's send, set with the composer below; the banner's Send now runs it too.
    lateinit var send: () -> Unit

    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .imePadding()
            .background(chatBackground)
            .padding(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Shown only while text is being read aloud; the button stops the reading.
        if (voice.speaking) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Reading"), Modifier.weight(1f))
            IconButton(onClick = voice::stopSpeaking) { Icon(stopIcon(), null) }
        }
        // Shown only while dictation is running; the button ends it without waiting for the
        // recognizer.
        if (voice.listening) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Listening"), Modifier.weight(1f))
            IconButton(onClick = voice::stopListening) { Icon(stopIcon(), null) }
        }
        // Shows the seconds left, as set by the countdown effect below. Send now goes through the
        // same guarded send, which also clears the pending flag and so ends the countdown.
        if (autoSendPending) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Send") + " · $countdown s", Modifier.weight(1f))
            TextButton(onClick = { send() }) { Text(sendNowLabel()) }
        }
        if (attachments.isNotEmpty()) Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Loops over a copy of the list, and the close icon removes the matching address from
            // the live list. If the same address was picked twice, remove drops only its first
            // entry.
            attachments.toList().forEach { uri ->
                InputChip(
                    selected = false,
                    onClick = {
                        val name = displayName(context, uri)
                        preview = ChatAttachment(
                            id = uri.toString(),
                            name = name,
                            mime = context.contentResolver.getType(uri)
                                ?: "application/octet-stream",
                            localUri = uri.toString(),
                        )
                    },
                    label = { attachmentLabel(context, uri) },
                    trailingIcon = {
                        Icon(Icons.Default.Close, null, Modifier.size(18.dp).clickable { attachments.remove(uri) }.testTag("composer-attachment-remove"))
                    },
                )
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth().testTag("chat-composer-capsule"),
            shape = RoundedCornerShape(25.dp),
            color = chatBackground,
            shadowElevation = 3.dp,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
            ),
        ) {
            // Any send clears a pending auto send first. It then goes ahead only when nothing is
            // already sending, the session is configured, and there is non-blank text or at least
            // one attachment.
            send = {
                if (autoSendPending) autoSendPending = false
                val hasContent = text.trim().isNotEmpty() || attachments.isNotEmpty()
                if (!sending && preferences.isConfigured(session) && hasContent) {
                    // The attachments are copied and the list cleared before the coroutine starts,
                    // so picks made during the send wait for the next message. The text is read
                    // when the coroutine runs, not here.
                    val copy = attachments.toList()
                    attachments.clear()
                    sending = true
                    scope.launch {
                        runCatching {
                            clientController.send(text, copy, session)
                            // The text and error are cleared, the menu closed and the list
                            // scrolled only after send returns without throwing. A failure keeps
                            // the typed text and shows the exception message, or Send failed if it
                            // has none.
                            text = ""
                            error = null
                            attachmentMenu = false
                            // Scrolls to the last item. With 5 items that is index 4; with an
                            // empty list, -1 is raised to 0.
                            scroll.animateScrollToItem((scroll.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                        }.onFailure { failure ->
                            error = failure.message ?: "Send failed"
                        }.also { sending = false }
                    }
                }
            }
            Column {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; autoSendPending = false },
                    modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 10.dp).height(if (handsfree) 150.dp else 108.dp),
                    placeholder = { Text(tr("AskAnything")) },
                    minLines = if (handsfree) 5 else 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        disabledBorderColor = Color.Transparent,
                        errorBorderColor = Color.Transparent,
                    ),
                    singleLine = false, shape = RoundedCornerShape(25.dp),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 6.dp, end = 6.dp, top = 4.dp, bottom = 6.dp).height(44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // Attaching is blocked while a reply is in progress or a send is running.
                        IconButton(onClick = { attachmentMenu = true }, enabled = !working && !sending, modifier = Modifier.testTag("composer-attachment")) { AttachFileGlyph(actionColor) }
                        DropdownMenu(expanded = attachmentMenu, onDismissRequest = { attachmentMenu = false }, shape = RoundedCornerShape(18.dp)) {
                            DropdownMenuItem(text = { Text(tr("Choose photo or video"), color = actionColor) }, leadingIcon = { Icon(Icons.Default.Photo, null, tint = actionColor) }, onClick = { attachmentMenu = false; photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) })
                            // The new file's address is stored in captureUri before the camera
                            // starts, so the code that handles the camera's result can find the
                            // file.
                            DropdownMenuItem(text = { Text(tr("Take photo"), color = actionColor) }, leadingIcon = { Icon(Icons.Default.AddAPhoto, null, tint = actionColor) }, onClick = { attachmentMenu = false; val uri = cameraUri(context); captureUri = uri.toString(); camera.launch(uri) })
                            // Recording video asks for the camera permission first. What follows
                            // once permission is granted is up to that launcher's result handler.
                            DropdownMenuItem(text = { Text(tr("Record video"), color = actionColor) }, leadingIcon = { Icon(Icons.Default.FiberManualRecord, null, tint = actionColor) }, onClick = { attachmentMenu = false; cameraPermission.launch(Manifest.permission.CAMERA) })
                            DropdownMenuItem(text = { Text(tr("Choose file"), color = actionColor) }, leadingIcon = { Icon(Icons.Default.AttachFile, null, tint = actionColor) }, onClick = { attachmentMenu = false; picker.launch(arrayOf("*/*")) })
                        }
                        Spacer(Modifier.width(4.dp))
                        // Switching hands-free either way cancels any pending auto send.
                        IconButton(
                            onClick = { handsfree = !handsfree; autoSendPending = false },
                            modifier = Modifier.testTag("composer-handsfree"),
                            colors = IconButtonDefaults.iconButtonColors(
                                contentColor = if (handsfree) MaterialTheme.colorScheme.primary else actionColor,
                                containerColor = if (handsfree) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                            ),
                        ) { Icon(Icons.Default.Person, null) }
                        IconButton(
                            onClick = {
                                if (voice.listening) voice.stopListening() else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) microphone.launch(Manifest.permission.RECORD_AUDIO) else voice.startListening(preferences.dictationLanguage)
                            },
                            modifier = Modifier.testTag("composer-voice"),
                            colors = IconButtonDefaults.iconButtonColors(
                                contentColor = if (voice.listening) MaterialTheme.colorScheme.primary else actionColor,
                                containerColor = if (voice.listening) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                            ),
                        ) { Icon(Icons.Default.Mic, null) }
                        // The voice picker appears only when voice output is available. The voice
                        // currently chosen is drawn in the primary color.
                        if (voice.available) Box {
                            IconButton(onClick = { voiceMenu = true }, modifier = Modifier.testTag("composer-read-voice")) { Icon(Icons.Default.RecordVoiceOver, null, tint = actionColor) }
                            DropdownMenu(expanded = voiceMenu, onDismissRequest = { voiceMenu = false }, shape = RoundedCornerShape(18.dp)) {
                                voice.voices.forEach { item ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                item.label,
                                                color = if (item.id == voice.voiceId) {
                                                    MaterialTheme.colorScheme.primary
                                                } else {
                                                    actionColor
                                                },
                                            )
                                        },
                                        onClick = { voice.setVoice(item.id); voiceMenu = false },
                                    )
                                }
                            }
                        }
                        // Toggles reading replies aloud. The button is disabled and never
                        // highlighted while the session is not configured, even if autoSpeak is
                        // true.
                        if (voice.available) IconButton(onClick = { preferences.autoSpeak = !preferences.autoSpeak }, enabled = preferences.isConfigured(session), colors = IconButtonDefaults.iconButtonColors(contentColor = if (preferences.autoSpeak && preferences.isConfigured(session)) MaterialTheme.colorScheme.primary else actionColor, containerColor = if (preferences.autoSpeak && preferences.isConfigured(session)) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)) { Icon(Icons.Default.RecordVoiceOver, null) }
                    }
                    // While a reply is in progress, the stop button replaces send. While a stop is
                    // in flight, the button is disabled and its handler does nothing, so only one
                    // stop request runs at a time.
                    if (working) IconButton(onClick = if (stopping) ({}) else ({
                        scope.launch {
                            stopping = true
                            // Errors from stop are swallowed, so the stopping flag is reset
                            // whether the call succeeds or fails.
                            runCatching { clientController.stop(session) }
                            stopping = false
                        }
                    }), modifier = Modifier.testTag("composer-stop"), enabled = !stopping, colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)) { Icon(Icons.Default.Stop, null) }
                    else IconButton(onClick = send, modifier = Modifier.testTag("composer-send"), enabled = !sending && preferences.isConfigured(session) && (text.trim().isNotEmpty() || attachments.isNotEmpty()), colors = IconButtonDefaults.iconButtonColors(containerColor = Color(if (isSystemInDarkTheme()) 0xFFB0B0B0 else 0xFF333333), contentColor = if (isSystemInDarkTheme()) Color.Black else Color.White)) { ArrowUpwardGlyph(Color(if (isSystemInDarkTheme()) 0xFF000000 else 0xFFFFFFFF)) }
                }
                // Keyed on the transcript, so it runs for each new result. Clearing the transcript
                // runs the effect again with an empty string, which the first check ignores.
                LaunchedEffect(voice.transcript) {
                    if (voice.transcript.isNotEmpty()) {
                        text = appendTranscript(text, voice.transcript)
                        voice.clearTranscript()
                        // Any non-empty recognizer error message is shown in the error banner.
                        voice.errorMessage?.takeIf { it.isNotEmpty() }?.let { error = it }
                        // Outside hands-free mode, each transcript arms an auto send. Bumping the
                        // revision restarts the countdown from 3 even when a send was already
                        // pending.
                        if (!handsfree) {
                            autoSendPending = true
                            autoSendRevision += 1
                        }
                    }
                }
                // Counts down before sending the dictated text unless the pending send is cancelled.
                LaunchedEffect(autoSendPending, autoSendRevision) {
                    // The countdown stops early if the pending flag is cleared. That happens when
                    // the user types, toggles hands-free or sends (the banner's Send now too). A new
                    // revision restarts the effect from the beginning.
                    if (autoSendPending) {
                        // Counts 3, 2, 1 with a one-second wait after each. If nothing clears the
                        // flag, the send fires about three seconds after the transcript arrives.
                        // The flag is checked after every wait, so a cancel takes effect within
                        // one second.
                        for (remaining in 3 downTo 1) {
                            countdown = remaining
                            delay(1_000)
                            if (!autoSendPending) return@LaunchedEffect
                        }
                        // The flag is cleared before sending, and send clears it again. The effect
                        // then restarts with the flag false and resets the display.
                        autoSendPending = false
                        send()
                    } else {
                        // When nothing is pending, the counter is reset to 3, so the next banner
                        // starts from the full count.
                        countdown = 3
                    }
                }
            }
        }
        // A small centered notice below the composer.
        Text(
            text = tr("ios.galdaren_can_make_mistakes_check_important_information.718ce692f6"),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("chat-disclaimer"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shared by the reading and listening banners.
 */
internal fun stopIcon(): ImageVector = Icons.Default.Stop

@Composable
internal fun sendNowLabel() = tr("Send now")

/** The picked file's display name, else the last part of its address. */
internal fun displayName(context: Context, uri: Uri): String = runCatching {
    // Reads the first row's display name, and use closes the cursor. A null cursor, an empty
    // result or any thrown exception falls back to the last path segment, then to the whole
    // address string.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
}.getOrNull() ?: uri.lastPathSegment ?: uri.toString()

@Composable
internal fun attachmentLabel(context: Context, uri: Uri) = Text(displayName(context, uri), maxLines = 1, overflow = TextOverflow.Ellipsis)

@Composable
internal fun AttachFileGlyph(color: Color) = Icon(Icons.Default.AttachFile, tr("Attach"), tint = color)

@Composable
internal fun ArrowUpwardGlyph(color: Color) = Icon(Icons.Default.ArrowUpward, tr("Send"), tint = color)

/** A new file in the app's attachments folder for the camera to write, shared through the app's file provider. */
internal fun cameraUri(context: Context, extension: String = "jpg"): Uri = FileProvider.getUriForFile(
    context,
    context.packageName + ".files",
    File(context.filesDir, "attachments").apply { mkdirs() }.resolve("camera-${System.currentTimeMillis()}.$extension"),
)

/** Dictated text goes after what is already typed, separated by one space. */
internal fun appendTranscript(text: String, transcript: String): String =
    if (text.isBlank()) transcript else text.trimEnd() + " " + transcript
