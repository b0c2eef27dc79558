/*
 * Wires the chat screen's state together. The draft text and its attachments are keyed on the
 * selected session and written back to preferences whenever they change, while the remaining UI
 * flags are plain remembered states that the header, timeline items and composer share by
 * reference. Activity result launchers for the pickers, camera, video and permissions all add to
 * the same attachment list. What the timeline shows is derived from ClientState on every
 * composition, using either the main chat's fields or the per-project maps depending on whether a
 * session is selected. Effects read new replies aloud and scroll to the latest entry or to a
 * notification's message.
 */
package com.galdaren.androidclient.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.galdaren.androidclient.model.ChatAttachment
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController

/**
 * The chat of the selected project, or the main chat when none is selected: the header, the
 * timeline with the live reply, and the composer. The draft and its files are kept per chat in
 * [preferences], so they survive leaving the screen.
 */
@Composable
fun ChatScreen(
    controller: ClientController,
    state: ClientState,
    preferences: ClientPreferences,
    openMenu: () -> Unit,
    openProjects: () -> Unit,
    notificationEvent: String?,
    consumeNotification: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = state.selectedProjectId
    val project = state.projects.firstOrNull { it.id == session }
    // Remembered with no key, so one VoiceController serves the screen across chat switches; the
    // DisposableEffect below closes it when the screen leaves composition.
    val voice = remember { VoiceController(context) }
    DisposableEffect(voice) { onDispose { voice.close() } }
    // Keyed on session, so switching chats loads that chat's saved draft instead of carrying the
    // current text over.
    val text = remember(session) { mutableStateOf(preferences.draft(session)) }
    // Stored attachments are URI strings and are parsed back here. A state list makes every add or
    // remove trigger recomposition and the save effect.
    val attachments = remember(session) { preferences.draftFiles(session).map(Uri::parse).toMutableStateList() }
    // Writes the draft each time the text changes, always under the session the text was loaded
    // for.
    LaunchedEffect(session, text.value) { preferences.draft(session, text.value) }
    // Keyed on a copy of the list, so any added or removed file reruns the save, storing the URIs
    // as strings.
    LaunchedEffect(session, attachments.toList()) { preferences.draftFiles(session, attachments.map(Uri::toString)) }
    val autoSendPending = remember { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(3) }
    val preview = remember { mutableStateOf<ChatAttachment?>(null) }
    val stopping = remember { mutableStateOf(false) }
    val attachmentMenu = remember { mutableStateOf(false) }
    // rememberSaveable keeps the pending capture URI across activity recreation, which can happen
    // while the camera app is in front. captured needs it when the result comes back.
    val captureUri = rememberSaveable { mutableStateOf<String?>(null) }
    // Saveable, like captureUri, so hands-free mode survives recreation.
    val handsfree = rememberSaveable { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val autoSendRevision = remember { mutableIntStateOf(0) }
    // The composer's voice list and the header's voice menu open separately.
    val voiceMenu = remember { mutableStateOf(false) }
    val headerVoiceMenu = remember { mutableStateOf(false) }
    // True while a send is running; the scroll effect below holds off until it turns false.
    val sending = remember { mutableStateOf(false) }
    val scroll = rememberLazyListState()

    // A photo or video from the camera is attached once the camera reports it saved.
    val captured: (Boolean) -> Unit = { saved ->
        captureUri.value?.takeIf { saved }?.let { attachments += Uri.parse(it) }
        captureUri.value = null
    }
    // Both pickers can return several URIs at once; a cancelled pick returns an empty list and
    // adds nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { attachments += it }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { attachments += it }
    // Photo and video both report through captured. It attaches the pending URI only when the
    // result is true, and it always clears captureUri so the next capture starts fresh.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture(), captured)
    val video = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo(), captured)
    // Video capture waits for the camera permission. Once it is granted, a new mp4 URI from
    // cameraUri is stored before the recorder launches, so captured can find the URI afterwards.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraUri(context, "mp4").let { uri -> captureUri.value = uri.toString(); video.launch(uri) }
    }
    // Dictation starts only after the microphone permission is granted, using the dictation
    // language from preferences.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) voice.startListening(preferences.dictationLanguage)
    }

    val messages = visibleChatMessages(state.messages)
    val items = chatTimeline(messages, state.assignments, state.mainSessionId, session)
    // With no session selected this uses the main chat's stream; otherwise it uses the project's
    // entry, which is empty when the project has none.
    val streamText = if (session == null) state.streamText else state.projectStreams[session].orEmpty()
    // A project counts as working while it has any stream entry, even an empty one, or while its
    // status is running.
    val working = if (session == null) state.isAssistantWorking else session in state.projectStreams || project?.status == "running"
    val retry = if (session == null) state.providerRetry else state.projectProviderRetries[session]

    // A reply made after the screen opened is read aloud when reading replies is on.
    val opened = remember(session) { System.currentTimeMillis() }
    val reply = state.messages.lastOrNull { it.role == "assistant" }
    // Keyed on the last assistant reply's id, so it runs once for each new reply. Replies created
    // before opened, such as history loaded on entry, are not read.
    LaunchedEffect(reply?.id) {
        if (reply != null && reply.createdAt > opened && preferences.readReplies) ReadAloudAction(voice, preferences)(reply.text)
    }
    // The list opens at its end and new entries at the end scroll into view; a notification's
    // message is scrolled to once it is listed. While a send scrolls the list itself this waits for
    // it, since a second scroll would cancel the send's and show that as the send's error.
    val laidOut by remember { derivedStateOf { scroll.layoutInfo.totalItemsCount > 0 } }
    // The keys cover the first layout, a new last entry, the live stream starting or ending, and a
    // send finishing, so the list follows the newest content.
    LaunchedEffect(laidOut, items.lastOrNull()?.id, streamText.isEmpty(), sending.value) { if (!sending.value) ScrollToLatest(scroll)(this) }
    LaunchedEffect(notificationEvent, items) {
        // Looks for the notification's event id among the timeline messages; entries with no
        // message never match.
        val index = items.indexOfFirst { it.message != null && it.message.eventId == notificationEvent }
        if (notificationEvent != null && index >= 0) {
            // When shown, the load-older button takes the first list slot, so the index shifts by
            // one. For example, entry 4 becomes list item 5.
            scroll.scrollToItem(index + if (state.canLoadOlder) 1 else 0)
            // The notification is consumed only after a scroll. An event whose message is not
            // listed yet stays pending until a later change to items finds it.
            consumeNotification()
        }
    }

    // Read once here, so the header, the empty state and the composer share the same surface
    // color.
    val chatBackground = MaterialTheme.colorScheme.surface
    val actionColor = MaterialTheme.colorScheme.onSurface
    Column(Modifier.fillMaxSize().background(chatBackground)) {
        ChatScreenHeader(
            chatBackground, session, openProjects, scope, controller, error, actionColor, state, project, openMenu,
            voice, preferences, headerVoiceMenu, handsfree, context, text, microphone, autoSendPending, autoSendRevision,
        )()
        // The weight lets the timeline take whatever height the header and the composer leave.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().testTag("chat-timeline"),
            state = scroll,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are laid out in this order: load-older, empty state, entries, live stream,
            // working indicator, suggestions, error.
            if (state.canLoadOlder) item { LoadOlderButtonItem(state, scope, controller, session, error).run { Content() } }
            // The empty state shows only when nothing is listed and nothing is in progress.
            if (items.isEmpty() && !working) item { EmptyChatItem(chatBackground).run { Content() } }
            // Entries are keyed by their id, so the scroll position follows an entry when others
            // are inserted before it.
            items(
                items.size,
                key = ItemKeyAt(ChatTimelineEntry::id, items),
                contentType = ItemContentTypeAt(NoContentType, items),
                itemContent = ChatItemContent(items, chatTimeSeparators(messages), controller, scope, voice, preferences, state, preview, error).let { content -> { index -> content(this, index) } },
            )
            if (streamText.isNotEmpty()) item { MarkdownText(streamText) }
            // The indicator is hidden when the activity view already shows the work. It is told
            // whether any approval is still unresolved.
            if (working && !state.activityHidesWorkingIndicator) item {
                AssistantWorkingIndicator(state.activeToolActionKey, retry, state.messages.any { it.approval?.resolved == false })
            }
            // Suggestions and the error row are always added as list items, after everything else.
            item { SuggestionChipItem(state, text, preferences, session)(this) }
            item { ChatErrorItem(state, voice, error).run { Content() } }
        }
        ChatScreenContent(
            chatBackground, voice, attachments, autoSendPending, countdown, context, preview, text, preferences, session,
            working, stopping, scope, controller, scroll, attachmentMenu, actionColor, photoPicker, captureUri, camera,
            cameraPermission, picker, handsfree, microphone, error, autoSendRevision, voiceMenu, sending,
        )
    }
    // The preview is drawn after the column, on top of it. Dismissing it clears the chosen
    // attachment.
    preview.value?.let { AttachmentPreview(it) { preview.value = null } }
}
