/*
 * Turns raw chat messages and connection or retry state into text for the chat screen:
 * localization keys, retry countdowns, time separators and their labels, used-tools lines and
 * context-compression cards. Most functions take a strings lookup that maps a key to localized
 * text, and several fill placeholder tokens in the looked-up template with replace.
 * chatTimeSeparators decides which messages get a separator and of which kind, and chatTimeLabel
 * then formats that kind for a message time. isToolProgress is the shared test that
 * visibleChatMessages and toolDisplayLines build on.
 */
package com.galdaren.androidclient.ui

import com.galdaren.androidclient.model.ChatMessage
import com.galdaren.androidclient.model.ProviderRetryPresentation
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil

internal const val runningInstructionKey = "ui.core.app_localization.additional_instruction_was_added_to_the_running_iteration.56195b6a37"
/**
 * Lets isToolProgress recognise status messages that have no display kind, and lets
 * toolDisplayLines drop such a title line from the tool list.
 */
private val legacyToolTitles = setOf("Použité akce", "Použité nástroje", "Used actions", "Used tools")

/**
 * Any state name not listed here, including a misspelled one, falls back to the generic connection
 * error key.
 */
internal fun connectionTextKey(state: String): String = when (state) {
    "inactive", "revoked" -> "shared.connection.disconnected"
    "pairing" -> ""
    "bootstrapping" -> "ios.restoring_secure_pairing.3aadebaddc"
    "connecting" -> "ios.server.settings.connection_connecting"
    "authenticating" -> "ios.server.settings.pairing_waiting"
    "syncing" -> "ios.server.settings.pairing_preparing"
    "connected", "live" -> "ios.server.settings.connection_serving"
    "relay_unavailable" -> "ios.proxy_connection_unavailable.2d842d61b8"
    "mac_offline" -> "ios.galdaren_account_login_mac_offline.b60e5069ce"
    "authentication_failed" -> "ios.the_secure_connection_failed.f6f174171c"
    "entitlement_denied" -> "subscription.verification_required"
    else -> "ios.server.settings.connection_error"
}

internal fun providerRetryText(retry: ProviderRetryPresentation, now: Long, strings: (String) -> String): String {
    // Rounds up, so a countdown shows 1 while any time remains: 1500 ms left gives ceil(1.5) = 2,
    // and a retry time already past gives a negative value that is clamped to 0.
    val remaining = ceil((retry.nextRetryAtUnixMs - now) / 1_000.0).toLong().coerceAtLeast(0L)
    // A zero retry time or no seconds left shows the requesting text instead of the waiting
    // countdown.
    val phase = if (retry.nextRetryAtUnixMs == 0L || remaining == 0L) "requesting" else "waiting"
    // The reason text is looked up first and has its own provider token filled before it replaces
    // the reason token in the phase template.
    return strings("provider.retry.$phase")
        .replace("__REASON__", strings("provider.retry.reason.${retry.reason}").replace("__PROVIDER__", retry.provider))
        .replace("__ATTEMPT__", retry.attempt.toString())
        .replace("__MAX__", retry.maxAttempts.toString())
        .replace("__SECONDS__", remaining.toString())
}

internal fun toolActionLabel(action: String, strings: (String) -> String): String {
    val key = "ui.app.app_environment.tool_progress.action.$action"
    val localized = strings(key)
    // The lookup is expected to return the key itself when no translation exists; the raw action
    // name is then shown instead, with underscores and dots as spaces and a capital first letter,
    // so "file_read" becomes "File read".
    return localized.takeIf { it != key } ?: action
        .replace('_', ' ')
        .replace('.', ' ')
        .replaceFirstChar { character -> character.uppercase() }
}

internal fun backgroundTimeKind(message: ChatMessage): ChatTimeKind? {
    // User messages never get a labelled separator, whatever their display kind.
    if (message.role == "user") return null
    return when (message.displayKind) {
        "background_assistant", "personal-assistant",
        "personal_assistant_quiet", "personal_assistant_quiet_single" -> ChatTimeKind.Assistant
        "background_scheduler", "scheduled-task" -> ChatTimeKind.Scheduler
        "background_project" -> ChatTimeKind.Project
        else -> null
    }
}

/**
 * Returns separator kinds keyed by message id, only for messages that get one. A message takes its
 * background kind if it has one; otherwise it gets Time when the previous message was background
 * work and this one is not from the user, or when more than 30 minutes passed since the previous
 * message. Messages at 10:00 and 10:31 give the second a Time separator; 10:00 and 10:20 give
 * none. The first message can only get a background kind, and a repeated id keeps the last kind.
 */
internal fun chatTimeSeparators(messages: List<ChatMessage>): Map<String, ChatTimeKind> {
    val out = mutableMapOf<String, ChatTimeKind>()
    var previous: ChatMessage? = null
    for (message in messages) {
        val kind = backgroundTimeKind(message)
            ?: if (previous != null &&
                ((backgroundTimeKind(previous) != null && message.role != "user") ||
                    message.createdAt - previous.createdAt > 30 * 60 * 1_000L)
            ) {
                ChatTimeKind.Time
            } else {
                null
            }
        if (kind != null) out[message.id] = kind
        previous = message
    }
    return out
}

internal fun chatTimeLabel(
    date: Long,
    kind: ChatTimeKind,
    locale: Locale,
    yesterday: String,
    assistant: String,
    scheduler: String,
    project: String,
    now: Long = System.currentTimeMillis(),
    timeZone: TimeZone = TimeZone.getDefault(),
): String {
    // Both instants become dates in the same zone, so today and yesterday follow calendar days
    // rather than 24-hour spans.
    val messageDate = Instant.ofEpochMilli(date).atZone(timeZone.toZoneId()).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(timeZone.toZoneId()).toLocalDate()
    val time = DateFormat.getTimeInstance(DateFormat.SHORT, locale)
        .apply { this.timeZone = timeZone }.format(Date(date))
    // Today shows only the time, yesterday the lowercased yesterday word, older days a medium
    // date; each non-empty prefix ends in a space so it joins the time.
    val day = when (messageDate) {
        today -> ""
        today.minusDays(1) -> "${yesterday.lowercase(locale)} "
        else -> DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
            .apply { this.timeZone = timeZone }.format(Date(date)) + " "
    }
    val label = when (kind) {
        // Plain time separators add no label, so the result is just the day prefix and time.
        ChatTimeKind.Time -> ""
        ChatTimeKind.Assistant -> assistant
        ChatTimeKind.Scheduler -> scheduler
        ChatTimeKind.Project -> project
    }
    return "$label$day$time"
}

/**
 * True for a status message without attachments whose display kind is tool_progress, or which has
 * no display kind and text starting with a legacy title.
 */
internal fun isToolProgress(message: ChatMessage): Boolean =
    message.role == "status" && message.attachments.isEmpty() && when {
        message.displayKind?.trim() == "tool_progress" -> true
        message.displayKind.isNullOrBlank() -> message.text.trim().let { text -> legacyToolTitles.any { text.startsWith(it) } }
        else -> false
    }

internal fun visibleChatMessages(messages: List<ChatMessage>): List<ChatMessage> =
    messages.filterNot { isToolProgress(it) && it.text.isBlank() }

/** One line of the used-tools card: a tool's title and how many times it ran. */
data class ToolDisplayLine(val title: String, val count: Int)

internal fun toolDisplayLines(message: ChatMessage): List<ToolDisplayLine> {
    if (!isToolProgress(message)) return emptyList()
    val raw = message.text.lines().map(String::trim).filter(String::isNotEmpty)
    /**
     * && binds tighter than ||, so the header line is dropped when the kind is tool_progress with
     * more than one line, or whenever the first line is a legacy title.
     */
    val items = if (message.displayKind == "tool_progress" && raw.size > 1 || raw.firstOrNull() in legacyToolTitles) raw.drop(1) else raw
    return items.map { line ->
        val separator = line.indexOf(':')
        val title = if (separator < 0) {
            line.humanized()
        } else {
            line.substring(0, separator).humanized() + line.substring(separator)
        }
        // Strips leading bullets or symbols; a line without any letter or digit becomes an empty
        // title.
        val start = title.indexOfFirst(Char::isLetterOrDigit)
        val withoutCode = if (start >= 0) title.substring(start) else ""
        val codeMatch = Regex("").find(withoutCode)
        val repeat = codeMatch?.value?.filter(Char::isDigit)?.toIntOrNull()?.takeIf { it > 0 }
        val text = codeMatch?.let { withoutCode.substring(0, it.range.first).trim() }.orEmpty()
        // A positive count from the match plus non-empty text before it gives a repeated entry;
        // otherwise the whole line counts once.
        if (repeat != null && text.isNotEmpty()) ToolDisplayLine(text, repeat) else ToolDisplayLine(withoutCode, 1)
    }
}

private fun String.humanized(): String = split(*charArrayOf()).filter(String::isNotEmpty).joinToString(" ") { part ->
    if ('_' !in part && '.' !in part) {
        part
    } else {
        part.replace('_', ' ')
            .replace('.', ' ')
            .split(*charArrayOf())
            .filter(String::isNotEmpty)
            .joinToString(" ") { it.replaceFirstChar { char -> char.uppercase() } }
    }
}

internal fun isRunningInstruction(message: ChatMessage, translations: Set<String>): Boolean =
    message.role == "status" && message.displayKind == "agent_progress" &&
        message.attachments.isEmpty() && message.text in translations

internal fun compressionPresentation(
    content: String,
    readyTitles: Set<String>,
    finishedTemplates: Set<String>,
    strings: (String) -> String,
): CompressionPresentation? {
    // Returns null unless the first non-empty line marks a compression notice: a ready title, a
    // filled finished template, or one of the fixed title prefixes.
    val lines = content.lines().map(String::trim).filter(String::isNotEmpty)
    val title = lines.firstOrNull().orEmpty()
    val readyTitle = title in readyTitles
    // A template holds "{0}" as a placeholder for the variable part of the title.
    val finishedTitle = finishedTemplates.any { template ->
        val parts = template.split("{0}")
        // Template "Done {0} items" matches "Done 12 items"; a template with no "{0}", or with
        // more than one, must equal the title exactly.
        if (parts.size == 2) {
            title.startsWith(parts[0]) && title.endsWith(parts[1])
        } else {
            title == template
        }
    }
    val visible = readyTitle || finishedTitle || listOf("Probíhá zhušťování kontextu", "Probíhá shrnutí historie chatu", "Shrnutí historie chatu", "Chat history summary and memory extraction", "Připravuji starší historii chatu", "Starší historii chatu").any(title::startsWith)
    if (!visible) return null
    val lower = title.lowercase()
    val complete = readyTitle || finishedTitle
        || lower.contains("context compaction finished")
        || lower.contains("context compression finished")
    val failed = listOf("context compaction failed", "context compression failed", "nepodařilo", "nepovedlo", "failed").any(lower::contains)
    // Complete is checked before failed, so a finished title that also contains "failed" still
    // gets the finished heading.
    val heading = when {
        complete -> strings("ios.context_compression.finished_title")
        failed -> strings("ios.older_chat_history_could_not_be_prepared.cf12237315")
        else -> strings("ios.preparing_older_chat_history.71c12936e5")
    }
    // A finished-template title stays in the body because it carries the variable part; other
    // titles are dropped as the heading replaces them.
    val bodyLines = if (finishedTitle) lines else lines.drop(1)
    // The fixed explanatory sentence, if present, is swapped for its localized text.
    val body = bodyLines.joinToString("\n")
        .replace("Starší část chatu ukládám do shrnutí, aby odpověď mohla pokračovat s aktuálním kontextem.", strings("ios.saving_older_chat_into_a_short_summary_so_future_replies_stay_fa.f047e0b2ef"))
    return CompressionPresentation(heading, body)
}
