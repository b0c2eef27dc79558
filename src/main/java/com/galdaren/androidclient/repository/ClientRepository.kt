/*
 * Holds the pairing and a BridgeTransport built for it, and turns the transport's status, stream
 * and response callbacks into one ClientState flow. The connection runs only while wanted() holds.
 * start watches each session job, and sessionEnded reconnects with a doubling delay.
 * refreshMessages, under projectionLock, rebuilds the message list from the stored main history or
 * a project's fetched history, plus unsent outgoing rows. Project operations go through rpc and
 * ProjectProjection. lifecycleLock and repositoryGeneration let disconnect detach everything at
 * once.
 */
package com.galdaren.androidclient.repository

import android.content.Context
import android.net.Uri
import galdaren.bridge.v2.GaldarenBridgeV2
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.data.Credentials
import com.galdaren.androidclient.model.ApprovalRequest
import com.galdaren.androidclient.model.ChatAttachment
import com.galdaren.androidclient.model.ChatMessage
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.model.HostCapabilities
import com.galdaren.androidclient.model.HostSubscription
import com.galdaren.androidclient.net.AttachmentManager
import com.galdaren.androidclient.net.BridgeTransport
import com.galdaren.androidclient.net.ConnectionFailure
import com.galdaren.androidclient.net.ProxyClient
import com.galdaren.androidclient.net.ProxyHttpException
import com.galdaren.androidclient.platform.GaldarenWidget
import com.galdaren.androidclient.platform.PlatformState
import com.google.protobuf.ByteString
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one ClientController: keeps the pairing, runs the bridge connection while the app is
 * in the foreground (or during external authentication or a background block), and projects the
 * synced store, the outgoing queue, project replies and stream updates into [state].
 */
class ClientRepository(
    private val context: Context,
    private val hooks: ClientRepositoryTestHooks? = null,
) : ClientController {
    internal val mutableState = MutableStateFlow(ClientState())
    override val state: StateFlow<ClientState> = mutableState.asStateFlow()
    internal val proxy = ProxyClient()
    internal val credentialsStore = CredentialStore(context)
    internal val database: BridgeStore = hooks?.database ?: BridgeStore(context.applicationContext)
    internal val lifecycleLock = Any()
    /**
     * Set in init and cleared in disconnect, both under lifecycleLock; null makes wanted() false.
     */
    @Volatile internal var credentials: Credentials? = null
    /**
     * True only while disconnect tears down; the finally block resets it even when teardown
     * throws.
     */
    @Volatile internal var resetting = false
    @Volatile internal var foreground = false
    @Volatile internal var transport: BridgeTransport? = null
    /**
     * Incremented by configure and disconnect; refreshProject passes along the value it reads at
     * launch.
     */
    @Volatile internal var repositoryGeneration = 0L
    /**
     * Replaced by a fresh projection on configure and disconnect, which drops the previous
     * pairing's project data.
     */
    internal var projectProjection = ProjectProjection()
    /**
     * Hides these ids from every project list and stops a late history reply from storing them
     * again.
     */
    internal val deletedProjects: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * add returns false while an id is present, so refreshProject launches nothing for an id
     * already in the set.
     */
    internal val projectRefreshes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Each unresolved approval id is checked only once while it stays in this set.
     */
    internal val approvalQueries: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val scope = hooks?.scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Session failures surface through each session job's completion, not through the scope.
    private val sessions = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + CoroutineExceptionHandler { _, _ -> })
    private var attachments: AttachmentManager? = null
    private val activity = MainActivityProjection()
    /**
     * Per project id, the fetched messages with their older_cursor and newer_cursor, as built by
     * loadProjectHistory.
     */
    private val histories = ConcurrentHashMap<String, JSONObject>()
    /**
     * Serialises refreshMessages so that two projections cannot commit their results out of order.
     */
    private val projectionLock = Mutex()
    @Volatile private var externalAuthentication = false
    /**
     * Counts overlapping withBackgroundConnection calls; changed only under lifecycleLock.
     */
    @Volatile private var backgroundUsers = 0
    /**
     * The reconnect backoff floor in milliseconds: reset to 1 000 when live, and doubled on each
     * retryable failure up to 30 000.
     */
    @Volatile private var retryDelay = 1_000L
    /**
     * How many of the newest main-chat messages are shown; loadOlder adds 100.
     */
    @Volatile private var mainVisible = 100
    /**
     * The session job that start last attached a completion handler to.
     */
    @Volatile private var watched: Job? = null

    init {
        // The stored pairing is taken before the first frame, so a link that starts a new process
        // (a tapped notification) reaches the paired chat rather than the pairing screen.
        val stored = hooks?.credentials ?: runCatching { credentialsStore.load() }.getOrNull()
        synchronized(lifecycleLock) {
            // configure runs with the lock held; its returned transport is null here and needs no
            // stop.
            if (credentials == null && stored != null) { credentials = stored; configure(stored) }
        }
        // The first projection runs on the IO scope after the constructor returns; with test
        // hooks, initialized completes once it is done.
        scope.launch {
            hooks?.receiveStream = { onStream(it) }
            refreshMessages()
            hooks?.initialized?.complete(Unit)
        }
    }

    /** Installs a transport for [credentials] and returns the one it replaces, for the caller to stop. */
    internal fun configure(credentials: Credentials): BridgeTransport? {
        val old = transport
        repositoryGeneration++
        projectProjection = ProjectProjection()
        if (hooks == null) {
            // changed reprojects messages, onStatus, onStream and onApplicationResponse feed the
            // state, and the last lambda refreshes the widget while ignoring failures.
            val next = BridgeTransport(credentials, database, proxy, sessions, { changed() }, ::onStatus, ::onStream, ::onApplicationResponse) { runCatching { GaldarenWidget.refresh(context) } }
            attachments = AttachmentManager(context, database, next, changed = { changed() })
            transport = next
        } else transport = null
        // The connection starts as "inactive"; nothing is started here, so the caller decides when
        // updateRunning runs.
        mutableState.update { it.copy(paired = true, deviceName = credentials.deviceName, connection = "inactive", error = null) }
        return old
    }

    override suspend fun pair(payload: String, pairingKey: String) {
        pairPayload(payload)
        // Reprojects after pairing so the new pairing's history reaches state.
        refreshMessages()
    }

    override fun setExternalAuthenticationActive(active: Boolean) { externalAuthentication = active; updateRunning() }

    override fun setForeground(active: Boolean) { foreground = active; updateRunning() }

    /** Connects while in the background, runs [block] once live, then lets the connection stop again. */
    suspend fun withBackgroundConnection(block: suspend () -> Unit) {
        // The count is raised before updateRunning, so wanted() is already true when it runs.
        synchronized(lifecycleLock) { backgroundUsers++ }
        try {
            updateRunning()
            // Waits up to 30 s for a live state. On timeout, withTimeout throws
            // TimeoutCancellationException and block never runs, but finally still lowers the
            // count.
            withTimeout(30_000) { state.first { isLiveConnection(it) } }
            block()
        } finally {
            synchronized(lifecycleLock) { backgroundUsers-- }
            updateRunning()
        }
    }

    /**
     * Paired, and at least one of foreground, external authentication or a background user holds.
     */
    private fun wanted() = credentials != null && (foreground || externalAuthentication || backgroundUsers > 0)

    internal fun updateRunning() {
        // Without a transport (unpaired, or under test hooks) there is nothing to start or stop.
        val current = transport ?: return
        if (wanted()) start(current) else current.stop()
    }

    private fun start(current: BridgeTransport) {
        current.start()
        // start() launched the session as the newest child of the sessions scope; each is watched once.
        val session = sessions.coroutineContext.job.children.lastOrNull()?.takeIf { it !== watched } ?: return
        watched = session
        session.invokeOnCompletion { cause -> sessionEnded(current, cause) }
    }

    private fun sessionEnded(ended: BridgeTransport, cause: Throwable?) {
        // A plain cancellation (a stop) ends quietly, while a timeout goes on to be handled as a
        // failure.
        if (cause is CancellationException && cause !is kotlinx.coroutines.TimeoutCancellationException) return
        // A transport that has been replaced, or one no longer wanted, gets no error and no retry.
        if (ended !== transport || !wanted()) return
        // Any other error maps to a retryable relay_unavailable.
        val failure = when (cause) {
            is ConnectionFailure -> cause
            is ProxyHttpException -> ConnectionFailure.from(cause)
            else -> ConnectionFailure("relay_unavailable", true)
        }
        ended.stop()
        mutableState.update { it.copy(connection = failure.state, error = failure.state) }
        if (!failure.retryable) return
        // With retryDelay at 1 000 and a failure asking for 5 000, the wait is 5 000 and
        // retryDelay becomes 2 000. A following bare failure waits 2 000 and sets 4 000, and the
        // value is capped at 30 000.
        val wait = maxOf(failure.retryAfterMillis, retryDelay)
        retryDelay = minOf(retryDelay * 2, 30_000L)
        scope.launch {
            delay(wait)
            // Checked again after the wait, since the transport may have been replaced or the app
            // backgrounded in the meantime.
            if (ended === transport && wanted()) start(ended)
        }
    }

    private fun onStatus(status: String, capabilities: Set<String>) {
        if (status == "live") retryDelay = 1_000L
        // Going live clears the error; any other status keeps the last error shown.
        mutableState.update { it.copy(connection = status, error = if (status == "live") null else it.error) }
        // Once live, the project list and the selected project are refreshed in the background.
        if (status == "live") scope.launch { refreshProjectsQuietly(); state.value.selectedProjectId?.let { refreshProject(it) } }
    }

    private fun onApplicationResponse(response: JSONObject) {
        if (response.has("main_session_id")) {
            // Any reply carrying main_session_id updates the projection's main session, which is
            // then copied into state.
            projectProjection.discover(response)
            mutableState.update { it.copy(mainSessionId = projectProjection.mainSessionId) }
        }
        // Permissions and subscription snapshots may arrive in any reply, and each one updates
        // only its own field.
        response.optJSONObject("permissions")?.let { permissions ->
            mutableState.update { it.copy(hostCapabilities = HostCapabilities.fromPermissions(permissions)) }
        }
        response.optJSONObject("subscription")?.let { snapshot ->
            mutableState.update { it.copy(hostHasProAccess = HostSubscription.proAccess(snapshot)) }
        }
    }

    private fun onStream(update: GaldarenBridgeV2.AssistantStreamUpdate?) {
        // A null update means the stream was cut: all live text and tool state are cleared, and
        // isAssistantWorking follows activity after suspendForReconnect.
        if (update == null) {
            activity.suspendForReconnect()
            mutableState.update { it.copy(streamText = "", reasoningText = "", projectStreams = emptyMap(), isAssistantWorking = activity.working, toolActivities = emptyList(), providerRetry = null, activeToolActionKey = null, activityHidesWorkingIndicator = false) }
            return
        }
        val cancelled = update.state == GaldarenBridgeV2.AssistantStreamState.ASSISTANT_STREAM_STATE_CANCELLED
        // An update with a session id belongs to a project. Its visible text is stored per
        // session, or removed on cancel, and the main chat is left untouched.
        if (!update.sessionId.isEmpty) {
            val session = BridgeCrypto.uuid(update.sessionId.toByteArray())
            mutableState.update { it.copy(projectStreams = if (cancelled) it.projectStreams - session else it.projectStreams + (session to update.accumulatedVisibleText)) }
            return
        }
        // Tool fields are set only when activity.accept takes the update, and their values come
        // from the projection's snapshot rather than from the update.
        if (update.hasToolActivity() && activity.accept(update)) {
            val tools = activity.snapshot?.toolActivity
            mutableState.update {
                it.copy(
                    toolActivities = tools?.activeToolsList?.map { tool -> tool.actionKey }.orEmpty(),
                    activeToolActionKey = tools?.let(MainActivityProjection::action),
                    providerRetry = tools?.let(MainActivityProjection::retry),
                    activityHidesWorkingIndicator = tools?.let(MainActivityProjection::hidesIndicator) ?: false,
                    isAssistantWorking = activity.working,
                )
            }
        }
        // An update with no text that is not cancelled leaves streamText and reasoningText
        // unchanged.
        if (update.accumulatedVisibleText.isNotEmpty() || update.accumulatedReasoningText.isNotEmpty() || cancelled) {
            mutableState.update {
                it.copy(
                    streamText = if (cancelled) "" else update.accumulatedVisibleText,
                    reasoningText = if (cancelled) "" else update.accumulatedReasoningText,
                    isAssistantWorking = !cancelled || activity.working,
                )
            }
        }
        // Remembers the main-chat message being streamed, so refreshMessages can tell when its
        // reply has reached history.
        streamMessage = if (cancelled) null else BridgeCrypto.uuid(update.messageId.toByteArray())
    }

    @Volatile private var streamMessage: String? = null

    private suspend fun changed() {
        refreshMessages()
        state.value.selectedProjectId?.let { refreshProject(it) }
    }

    private fun refreshProject(id: String) {
        // At most one refresh per id runs at a time, because add fails while the id is still in
        // projectRefreshes.
        if (projectRefreshes.add(id)) scope.launch { refreshProjectWhileCurrent(repositoryGeneration, id, history = true) }
    }

    /** Projects the main chat (synced history and the outgoing queue) or the selected project's history into state. */
    internal suspend fun refreshMessages() = projectionLock.withLock {
        // The selection is read once. If it changes during the projection, the commit below leaves
        // state as it is.
        val selected = state.value.selectedProjectId
        // The main chat reads the local store, while a project reads the histories cache.
        val events = if (selected == null) database.history() else emptyList()
        // Keeps this session's outgoing rows except those marked delivered or retried.
        val queue = database.outgoing().filter { it.sessionId == selected && it.state != "delivered" && it.state != "retried" }
        hooks?.beforeHistoryProjection?.invoke()
        val fromHistory = if (selected == null) events.mapNotNull(::message) else historyMessages(selected)
        val known = fromHistory.map { it.id }.toSet()
        // Rows already present in history are skipped, so no message is shown twice.
        val queued = queue.filter { it.id !in known }.map { row ->
            val event = GaldarenBridgeV2.BridgeEvent.parseFrom(row.payload)
            val content = content(event)
            ChatMessage(row.id, "user", content.optString("text"), row.state, transferIds(content).mapNotNull { attachments?.presentation(it) }, sessionId = row.sessionId, createdAt = event.createdAtUnixMs, eventId = row.id)
        }
        val all = (fromHistory + queued).sortedWith(ChatMessageCreatedAtComparator)
        // With 250 messages and mainVisible at 100, the last 100 are shown and canLoadOlder
        // becomes true.
        val visible = if (selected == null) all.takeLast(mainVisible) else all
        // Main chat only: the suggestions come from the followup_suggestions array of the newest
        // event that is not a widget update.
        val suggestions = if (selected == null) events.lastOrNull { it.kind != GaldarenBridgeV2.EventKind.EVENT_KIND_WIDGET_UPDATE }?.let(::content)?.optJSONArray("followup_suggestions")?.let { list -> (0 until list.length()).map(list::getString) }.orEmpty() else emptyList()
        val replied = streamMessage?.let { id -> fromHistory.any { it.id == id } } == true
        // Once the streamed message shows up in history, the stream text is cleared below and
        // activity is finished.
        if (replied) { streamMessage = null; activity.finish() }
        hooks?.beforeHistoryCommit?.invoke()
        mutableState.update {
            if (it.selectedProjectId != selected) it else it.copy(
                messages = visible,
                canLoadOlder = if (selected == null) all.size > visible.size else histories[selected]?.optString("older_cursor").orEmpty().isNotBlank(),
                followupSuggestions = suggestions,
                streamText = if (replied) "" else it.streamText,
                reasoningText = if (replied) "" else it.reasoningText,
                isAssistantWorking = if (replied) activity.working else it.isAssistantWorking,
            )
        }
        // Each unresolved visible approval has its version checked once per id, each check on its
        // own coroutine.
        visible.mapNotNull { it.approval }.filter { !it.resolved && approvalQueries.add(it.id) }.forEach { scope.launch { checkApprovalVersion(it) } }
    }

    private fun content(event: GaldarenBridgeV2.BridgeEvent): JSONObject =
        runCatching { JSONObject(event.content.toStringUtf8()) }.getOrDefault(JSONObject())

    private fun transferIds(content: JSONObject): List<String> =
        content.optJSONObject("metadata")?.optString("attachment_transfer_ids_v2")?.takeIf(String::isNotBlank)
            ?.let { encoded -> JSONArray(encoded).let { ids -> (0 until ids.length()).map(ids::getString) } }.orEmpty()

    private fun message(event: GaldarenBridgeV2.BridgeEvent): ChatMessage? {
        if (event.kind == GaldarenBridgeV2.EventKind.EVENT_KIND_WIDGET_UPDATE) return null
        val content = content(event)
        val id = BridgeCrypto.uuid(event.eventId.toByteArray())
        // Without a role, submissions count as user messages and everything else as assistant
        // messages.
        val role = content.optString("role").ifBlank { if (event.kind == GaldarenBridgeV2.EventKind.EVENT_KIND_SUBMISSION) "user" else "assistant" }
        val approval = content.optJSONObject("approval")?.let { value ->
            ApprovalRequest(value.getString("id"), value.optString("title"), value.optString("detail"), value.optLong("expires_at_unix_ms").takeIf { it > 0 }, value.optBoolean("resolved"), value.optBoolean("allows_task_scope"))
        }
        // The attachments are those listed inline plus those named by transfer id that the manager
        // knows.
        return ChatMessage(id, role, content.optString("text"), attachments = attachmentsOf(content) + transferIds(content).mapNotNull { attachments?.presentation(it) },
            approval = approval, createdAt = event.createdAtUnixMs, eventId = id,
            sourceProjectId = projectId(content, "source_project_id"), displayKind = content.optString("display_kind").ifBlank { null })
    }

    private fun attachmentsOf(item: JSONObject): List<ChatAttachment> = item.optJSONArray("attachments")?.let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.map { value ->
            val id = value.getString("id")
            // An attachment the manager doesn't know is shown as downloading, with default name
            // and MIME type.
            attachments?.presentation(id) ?: ChatAttachment(id, value.optString("name", "attachment"), value.optString("mime", "application/octet-stream"), status = "downloading")
        }
    }.orEmpty()

    private fun historyMessages(id: String): List<ChatMessage> {
        val items = histories[id]?.optJSONArray("messages") ?: return emptyList()
        // Items without an id are dropped, and a missing date falls back to 0.
        return (0 until items.length()).map { items.getJSONObject(it) }.mapNotNull { item ->
            ChatMessage(projectId(item, "id") ?: return@mapNotNull null, item.optString("role", "assistant"), item.optString("text"), item.optString("status", "delivered"),
                attachmentsOf(item), sessionId = id, createdAt = projectDate(item.opt("createdAt")) ?: 0L, eventId = projectId(item, "id"),
                displayKind = item.optString("display_kind").ifBlank { null })
        }
    }

    internal suspend fun refreshProjects() {
        // The revisions are read before the call and handed to catalog together with the reply.
        val requested = projectProjection.revisions()
        val response = rpc("projects.list", JSONObject().put("version", 1).put("include_archived", true))
        val projects = projectProjection.catalog(response, state.value.projects, requested)
        // Deleted projects stay hidden even when the catalog still lists them.
        mutableState.update { it.copy(projects = projects.filterNot { project -> project.id in deletedProjects }, assignments = projectProjection.cards()) }
    }

    internal suspend fun refreshProjectState(id: String): Boolean {
        val revision = projectProjection.revision(id)
        val response = rpc("projects.state", JSONObject().put("version", 1).put("session_id", id))
        val accepted = projectProjection.acceptState(response, id, revision)
        // State changes only when acceptState accepts the reply, and the result tells the caller
        // whether it did.
        if (accepted) mutableState.update { it.copy(projects = projectProjection.projectStates(it.projects), assignments = projectProjection.cards()) }
        return accepted
    }

    internal suspend fun loadProjectHistory(id: String, branchOnly: Boolean, older: Boolean = false) {
        val current = histories[id]
        // When ProjectHistory.request returns null, nothing is fetched or changed.
        val body = ProjectHistory.request(id, older, !branchOnly && !older, current?.optString("older_cursor"), current?.optString("newer_cursor")) ?: return
        val response = rpc("projects.history", body)
        val merged = ProjectHistory.merge(current?.optJSONArray("messages") ?: JSONArray(), response.optJSONArray("messages") ?: JSONArray(), older, id)
        val next = JSONObject().put("messages", merged)
            .put("older_cursor", if (older || current == null) response.optString("older_cursor") else current.optString("older_cursor"))
            .put("newer_cursor", response.optString("newer_cursor").ifBlank { current?.optString("newer_cursor").orEmpty() })
        // Checked after the reply arrives, so a project deleted during the request is not stored
        // again.
        if (id in deletedProjects) return
        histories[id] = next
        if (state.value.selectedProjectId == id) refreshMessages()
    }

    override suspend fun disconnect() {
        val old: BridgeTransport?
        val previous: Credentials?
        synchronized(lifecycleLock) {
            resetting = true
            old = transport; transport = null; attachments = null
            previous = credentials; credentials = null
            repositoryGeneration++
        }
        try {
            old?.stop()
            // A failed logout is ignored so that local teardown still runs.
            previous?.let { runCatching { proxy.request(it.origin, "ios/device/logout", it.token, JSONObject()) } }
            credentialsStore.clear()
            database.clearAll()
            // Only the files directly inside the attachments folder are deleted.
            File(context.filesDir, "attachments").listFiles()?.forEach(File::delete)
            hooks?.clearPlatform?.invoke() ?: PlatformState(context).clear()
            histories.clear(); deletedProjects.clear(); approvalQueries.clear()
            projectProjection = ProjectProjection()
            mutableState.value = ClientState()
        } finally {
            resetting = false
        }
    }

    override suspend fun createProject(name: String) { projectCall("projects.create", null, JSONObject().put("title", name)) }
    override suspend fun renameProject(id: String, name: String) { projectCall("projects.rename", id, JSONObject().put("title", name)) }
    override suspend fun completeProject(id: String) { projectCall("projects.archive", id) }
    override suspend fun restoreProject(id: String) { projectCall("projects.restore", id) }

    private suspend fun projectCall(method: String, id: String?, body: JSONObject = JSONObject()) {
        // version is always 1, and session_id is added only when an id is given.
        val response = rpc(method, body.put("version", 1).apply { id?.let { put("session_id", it) } })
        // A reply without ok counts as success. ok set to false throws its error, or
        // "<method>_failed" such as projects.rename_failed.
        check(response.optBoolean("ok", true)) { response.optString("error", "${method}_failed") }
        id?.let { projectProjection.invalidate(it) }
        refreshProjects()
    }

    override suspend fun deleteProject(id: String) {
        // The remote delete comes first, so a refused delete throws before any local data is
        // removed.
        projectCall("projects.delete", id)
        deletedProjects += id
        projectProjection.remove(id)
        val transfers = histories.remove(id)?.optJSONArray("messages")?.let(ProjectHistory::attachmentIds).orEmpty()
        // purgeProject returns file paths, and each of them is deleted from disk.
        database.purgeProject(id, transfers).forEach { File(it).delete() }
        mutableState.update { it.copy(projects = it.projects.filterNot { project -> project.id == id }, assignments = projectProjection.cards()) }
        // A deleted project that was selected falls back to the main chat.
        if (state.value.selectedProjectId == id) selectProject(null)
    }

    /** Null selects the main chat. */
    override suspend fun selectProject(id: String?) {
        // Messages are cleared before projecting, so the old chat never appears under the new
        // selection.
        mutableState.update { it.copy(selectedProjectId = id, messages = emptyList(), canLoadOlder = false) }
        refreshMessages()
        id?.let { refreshProject(it) }
    }

    override suspend fun loadOlder(sessionId: String?) {
        val id = sessionId ?: state.value.selectedProjectId
        mutableState.update { it.copy(loadingHistory = true) }
        try {
            // The main chat widens its window by 100, while a project fetches an older page.
            if (id == null) mainVisible += 100 else loadProjectHistory(id, branchOnly = false, older = true)
            refreshMessages()
        } finally {
            // loadingHistory is reset even when loading throws.
            mutableState.update { it.copy(loadingHistory = false) }
        }
    }

    override suspend fun send(text: String, attachments: List<Uri>, sessionId: String?) {
        val manager = this.attachments
        // The lambda runs once per uri, so a missing manager throws attachment_peer_incompatible
        // only when files are attached.
        queue(text, attachments.map { uri -> (manager ?: throw IllegalStateException("attachment_peer_incompatible")).import(uri).id }, sessionId)
    }

    /** Queues a message naming files already taken in as [transferIds]. */
    private suspend fun queue(text: String, transferIds: List<String>, sessionId: String?) {
        val manager = this.attachments
        val now = System.currentTimeMillis()
        val id = BridgeCrypto.uuid7(now)
        val content = JSONObject().put("text", text)
        if (transferIds.isNotEmpty()) content.put("metadata", JSONObject().put("attachment_transfer_ids_v2", JSONArray(transferIds).toString()))
        val event = GaldarenBridgeV2.BridgeEvent.newBuilder().setEventId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id)))
            .setKind(GaldarenBridgeV2.EventKind.EVENT_KIND_SUBMISSION).setCreatedAtUnixMs(now).setExpiresAtUnixMs(now + 900_000)
            .setContent(ByteString.copyFromUtf8(content.toString())).build()
        database.enqueue(event, sessionId)
        // Only main-chat submissions start activity tracking.
        if (sessionId == null) activity.origin(id)
        // A manifest is sent for each transfer found in the store.
        transferIds.forEach { transfer -> database.transfer(transfer)?.let { manager?.sendManifest(it) } }
        refreshMessages()
        // The message is projected as queued first, and only then is the queue flushed.
        transport?.flush()
    }

    override suspend fun stop(sessionId: String?) {
        if (sessionId == null) rpc("conversation.stop", JSONObject().put("version", 1))
        else rpc("projects.stop", JSONObject().put("version", 1).put("session_id", sessionId))
    }

    override suspend fun approve(requestId: String, allow: Boolean) = answer(requestId, if (allow) "allow" else "deny")
    override suspend fun approveUntilTaskEnd(requestId: String) = answer(requestId, "allow_until_task_end")

    private suspend fun answer(requestId: String, decision: String) {
        val response = rpc("approvals.respond", JSONObject().put("version", 1).put("approval_id", requestId).put("decision", decision))
        check(response.optBoolean("ok", true)) { response.optString("error", "approval_failed") }
    }

    /** A failed, expired or refused message is queued again as a new event with its files; the old row is kept as "retried". */
    override suspend fun retry(messageId: String) {
        val row = database.outgoing().firstOrNull { it.id == messageId } ?: return
        // Pending and accepted rows are still in flight, so they are not retried.
        if (row.state == "pending" || row.state == "accepted") return
        val content = content(GaldarenBridgeV2.BridgeEvent.parseFrom(row.payload))
        // The old row is marked retried before queueing, so the projection hides it and shows only
        // the new message.
        database.markOutgoing(messageId, "retried")
        queue(content.optString("text"), transferIds(content), row.sessionId)
    }

    override suspend fun downloadAttachment(messageId: String, attachmentId: String): String {
        val manager = attachments ?: throw IllegalStateException("attachment_unavailable")
        // Resumes transfers, then polls every 250 ms for up to 60 s; running out of time throws
        // TimeoutCancellationException.
        manager.resume()
        return withTimeout(60_000) {
            while (true) {
                val presentation = manager.presentation(attachmentId) ?: throw IllegalStateException("attachment_unavailable")
                if (presentation.status == "failed") throw IllegalStateException("attachment_failed")
                presentation.localUri?.let { return@withTimeout it }
                delay(250)
            }
            @Suppress("UNREACHABLE_CODE") ""
        }
    }

    override suspend fun rpc(method: String, payload: JSONObject): JSONObject {
        // Under test hooks, the hook's reply is also passed to onApplicationResponse.
        hooks?.let { return it.rpc(method, payload).also(::onApplicationResponse) }
        // Without a transport this throws not_paired.
        val current = transport ?: throw IllegalStateException("not_paired")
        return current.rpc(method, payload)
    }

    /** Registers this device's push token with the relay; throws on failure. */
    suspend fun registerPushToken(token: String, sound: String) {
        val current = credentials ?: throw IllegalStateException("not_paired")
        // The platform is always sent as android, with the relay origin and device token from the
        // current pairing.
        proxy.request(current.origin, "ios/device/push-token", current.token, JSONObject().put("token", token).put("platform", "android").put("sound", sound))
    }
}
