/*
 * Keeps at most one live tool-activity snapshot for the chat screen, and accepts stream updates
 * only for origins that are registered and not retired. Callers open origins with origin or
 * retryOrigin, feed updates to accept, and close origins with finish or reject. An update whose
 * origin is not yet known is parked in pending and replayed when origin registers that id. Retired
 * runs and origins sit in bounded sets so that late or repeated updates are dropped. summary turns
 * the snapshot into a synthetic status message, and the companion holds stateless validation and
 * presentation helpers.
 */
package com.galdaren.androidclient.repository

import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamState
import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamUpdate
import galdaren.bridge.v2.GaldarenBridgeV2.ToolActivitySnapshot
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.model.ChatMessage
import com.galdaren.androidclient.model.ProviderRetryPresentation

class MainActivityProjection {
    /**
     * Maps each open origin id to the largest source value seen for it; 0 means it was registered
     * without a source.
     */
    private var origins = mutableMapOf<String, Long>()
    private var retiredOrigins = linkedSetOf<String>()
    private var retiredRuns = linkedSetOf<String>()
    /**
     * Holds only the latest update whose origin was unknown; a newer one overwrites it.
     */
    private var pending: AssistantStreamUpdate? = null
    var snapshot: AssistantStreamUpdate? = null
        private set
    var createdAt: Long = 0L
        private set

    val working: Boolean
        get() = origins.isNotEmpty() || snapshot != null

    fun origin(id: String, source: Long = 0L) {
        if (id in retiredOrigins) {
            return
        }
        // Keeps the largest source, so origin("a", 5) followed by origin("a", 3) leaves 5.
        origins[id] = maxOf(origins[id] ?: 0L, source)
        // pending is cleared before replay so it cannot be replayed twice; the origin is now open,
        // so accept will not park it again.
        pending?.takeIf { uuid(it.toolActivity.originId.toByteArray()) == id }?.let {
            pending = null
            accept(it)
        }
    }

    fun finish(source: Long = 0L) {
        // With source 0 every open origin is retired; otherwise only origins with a nonzero source
        // at or below it. For example, {a:3, b:7, c:0} with finish(5) retires only a.
        val finalOrigins = origins
            .filterValues { source == 0L || it > 0L && it <= source }
            .keys
        finalOrigins.forEach {
            retiredOrigins.remember(it)
            origins.remove(it)
        }
        // The snapshot is dropped once its origin is no longer open, and its run is retired with
        // it.
        snapshot?.takeIf { uuid(it.toolActivity.originId.toByteArray()) !in origins }?.run {
            retireSnapshot()
        }
        pending?.takeIf { uuid(it.toolActivity.originId.toByteArray()) in retiredOrigins }?.run {
            pending = null
        }
    }

    fun finish(originId: String) {
        reject(originId)
    }

    /**
     * The id is retired even if it was never registered, so later origin(id) calls do nothing
     * until retryOrigin.
     */
    fun reject(id: String) {
        origins.remove(id)
        retiredOrigins.remember(id)
        if (snapshot?.let { uuid(it.toolActivity.originId.toByteArray()) } == id) {
            retireSnapshot()
        }
        if (pending?.let { uuid(it.toolActivity.originId.toByteArray()) } == id) {
            pending = null
        }
    }

    fun retryOrigin(id: String) {
        retiredOrigins.remove(id)
        origin(id)
    }

    /**
     * The snapshot is dropped without retiring its run or origin, so the same stream can be
     * accepted again after reconnecting; origins stay open.
     */
    fun suspendForReconnect() {
        snapshot = null
        pending = null
    }

    fun accept(update: AssistantStreamUpdate): Boolean {
        // Only updates with an empty sessionId that also pass valid are handled here.
        if (!update.sessionId.isEmpty() || !valid(update)) {
            return false
        }
        val runId = uuid(update.runId.toByteArray())
        val originId = uuid(update.toolActivity.originId.toByteArray())
        if (runId in retiredRuns || originId in retiredOrigins) {
            return false
        }
        if (originId !in origins) {
            pending = update
            return false
        }
        // Same origin with a different run is refused; a different origin with the same run is
        // refused; a new origin with a new run replaces the old one and retires the old origin;
        // the same origin and run need a strictly higher updateSequence, so sequence 4 after 4 is
        // dropped.
        snapshot?.let {
            val existingOriginId = uuid(it.toolActivity.originId.toByteArray())
            if (existingOriginId == originId && it.runId != update.runId) {
                return false
            }
            if (existingOriginId != originId && it.runId == update.runId) {
                return false
            }
            if (existingOriginId != originId) {
                retireSnapshot()
                origins.remove(existingOriginId)
                retiredOrigins.remember(existingOriginId)
            } else if (update.updateSequence <= it.updateSequence) {
                return false
            }
        }
        // Cancellation retires both run and origin and leaves no snapshot, yet still reports the
        // update as applied.
        if (update.state == AssistantStreamState.ASSISTANT_STREAM_STATE_CANCELLED) {
            retiredRuns.remember(runId)
            retiredOrigins.remember(originId)
            origins.remove(originId)
            snapshot = null
            return true
        }
        // createdAt is reset only when no snapshot is shown, including after a replacement by
        // another origin, so sequence updates of one stream keep their time.
        if (snapshot == null) {
            createdAt = System.currentTimeMillis()
        }
        snapshot = update
        return true
    }

    fun summary(messages: List<ChatMessage>): ChatMessage? {
        val update = snapshot ?: return null
        val summary = update.toolActivity.usedActionsSummary
        if (summary.isBlank()) {
            return null
        }
        val id = uuid(update.messageId.toByteArray())
        val anchor = uuid(update.toolActivity.originId.toByteArray())
        // No summary is made if a real message already carries the stream's message id.
        if (messages.any { it.id == id }) {
            return null
        }
        // The anchor is the last message whose id, eventId or approval id equals the origin id.
        val index = messages.indexOfLast {
            it.id == anchor || it.eventId == anchor || it.approval?.id == anchor
        }
        if (index < 0) {
            return null
        }
        val hidden = setOf(
            "agent_progress",
            "background_assistant",
            "background_scheduler",
            "background_project",
            "subscription_refusal"
        )
        // Every message after the anchor must be neither tool_progress nor a visible assistant
        // reply; assistant messages count as hidden only with one of the kinds above.
        if (
            !messages.drop(index + 1).all {
                it.displayKind != "tool_progress" &&
                    (it.role != "assistant" || it.displayKind in hidden)
            }
        ) {
            return null
        }
        return ChatMessage(
            id = id,
            role = "status",
            text = summary,
            createdAt = createdAt,
            displayKind = "tool_progress"
        )
    }

    private fun retireSnapshot() {
        snapshot?.let { retiredRuns.remember(uuid(it.runId.toByteArray())) }
        snapshot = null
    }

    /**
     * Caps the set at 128 entries by evicting the first element, the oldest insertion for these
     * linked sets; re-adding an id does not move it.
     */
    private fun MutableSet<String>.remember(id: String) {
        add(id)
        while (size > 128) {
            remove(first())
        }
    }

    private fun uuid(bytes: ByteArray): String {
        return BridgeCrypto.uuid(bytes)
    }

    companion object {
        /**
         * Builds a repeatable id from desktop, peer and lowercased client event id; NUL separators
         * keep adjacent fields from merging.
         */
        fun nativeFinalEventId(
            desktopId: String,
            peerId: String,
            clientEventId: String
        ): String {
            val seed = "galdaren-ios-foreground-chat-final-v1\u0000$desktopId\u0000$peerId\u0000${clientEventId.lowercase()}"
            // Name-based UUID: set version 5 and RFC 4122 variant bits.
            return BridgeCrypto.sha256(seed.toByteArray()).copyOf(16).apply {
                this[6] = ((this[6].toInt() and 0x0F) or 0x50).toByte()
                this[8] = ((this[8].toInt() and 0x3F) or 0x80).toByte()
            }.let(BridgeCrypto::uuid)
        }

        /**
         * Uses presentationActionKey when that field is set, otherwise the first active tool's key
         * unless the list overflowed; blank or "generic" results become null.
         */
        fun action(activity: ToolActivitySnapshot): String? {
            return (activity.presentationActionKey.takeIf {
                activity.hasPresentationActionKey()
            } ?: activity.activeToolsList.takeUnless {
                activity.overflow
            }?.firstOrNull()?.actionKey)?.takeIf { it.isNotBlank() && it != "generic" }
        }

        /**
         * Copies the provider retry fields into the presentation model, or returns null when no
         * retry is set.
         */
        fun retry(activity: ToolActivitySnapshot): ProviderRetryPresentation? {
            return activity.takeIf { it.hasProviderRetry() }?.providerRetry?.let {
                ProviderRetryPresentation(
                    provider = it.provider,
                    reason = it.reason,
                    attempt = it.attempt,
                    maxAttempts = it.maxAttempts,
                    nextRetryAtUnixMs = it.nextRetryAtUnixMs,
                    logicalRequestId = it.logicalRequestId
                )
            }
        }

        /**
         * True only when a presentation key is set, final text is visible and no provider retry is
         * pending.
         */
        fun hidesIndicator(activity: ToolActivitySnapshot): Boolean {
            return activity.hasPresentationActionKey() &&
                activity.finalTextVisible &&
                !activity.hasProviderRetry()
        }

        /**
         * Rejects updates that carry accumulated text, wait for a final answer, or lack 16-byte
         * run and origin ids.
         */
        fun valid(update: AssistantStreamUpdate): Boolean {
            if (
                !update.hasToolActivity() ||
                update.runId.size() != 16 ||
                update.toolActivity.originId.size() != 16 ||
                update.accumulatedVisibleText.isNotEmpty() ||
                update.accumulatedReasoningText.isNotEmpty() ||
                update.state == AssistantStreamState.ASSISTANT_STREAM_STATE_AWAITING_FINAL
            ) {
                return false
            }
            val activity = update.toolActivity
            // The summary is capped at 16384 UTF-8 bytes, the presentation key may be empty, and
            // there may be at most 16 active tools with distinct invocation ids.
            if (
                activity.usedActionsSummary.toByteArray().size > 16384 ||
                !activity.presentationActionKey.key(true) ||
                activity.activeToolsCount > 16 ||
                activity.activeToolsList.map { it.invocationId }.toSet().size != activity.activeToolsCount
            ) {
                return false
            }
            val allowed = setOf(
                "overloaded",
                "unavailable",
                "rateLimited",
                "timeout",
                "network"
            )
            // Each tool needs a 16-byte invocation id and a non-empty key; a retry, if present,
            // must be attempt 2 to 5 of exactly 5, with bounded provider and request id sizes and
            // one of the listed reasons.
            val retryReady = activity.activeToolsList.all {
                it.invocationId.size() == 16 && it.actionKey.key(false)
            } && (
                !activity.hasProviderRetry() ||
                    activity.providerRetry.let {
                        it.provider.isNotBlank() &&
                            it.provider.toByteArray().size <= 512 &&
                            it.reason in allowed &&
                            it.attempt in 2..5 &&
                            it.maxAttempts == 5 &&
                            it.logicalRequestId.isNotBlank() &&
                            it.logicalRequestId.toByteArray().size <= 1024 &&
                            it.nextRetryAtUnixMs in 0..253402300799000L
                    }
                )
            if (!retryReady) {
                return false
            }
            if (
                update.state == AssistantStreamState.ASSISTANT_STREAM_STATE_CANCELLED
            ) {
                // A cancelled update must carry no tools, overflow, summary or retry.
                return activity.activeToolsCount == 0 &&
                    !activity.overflow &&
                    activity.usedActionsSummary.isEmpty() &&
                    !activity.hasProviderRetry()
            }
            return true
        }

        /**
         * Accepts only lowercase letters, digits and underscore, up to 64 characters; the empty
         * string passes only when defaultAllowed is true.
         */
        private fun String.key(defaultAllowed: Boolean): Boolean {
            return (defaultAllowed || isNotEmpty()) && length <= 64 && all {
                it in 'a'..'z' || it in '0'..'9' || it == '_'
            }
        }

    }
}
