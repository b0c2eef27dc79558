/*
 * Renders the chat's status elements in Compose: a working indicator with a live retry countdown,
 * a time separator between messages, a collapsible summary of used tools, and a status bubble with
 * a long-press menu. Each composable reads localized strings from LocalStrings or tr and hands
 * formatting to helpers such as toolActionLabel, providerRetryText, chatTimeLabel,
 * toolDisplayLines and compressionPresentation. The status bubble picks one text by priority and
 * uses that same text for display, copy and read-aloud.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.UnfoldLess
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.galdaren.androidclient.model.ChatMessage
import com.galdaren.androidclient.model.ProviderRetryPresentation

import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Picks the label by priority: waiting for approval wins over a retry countdown, which wins over
 * the activity title, and the generic working text is the fallback. For example, if
 * waitingForApproval is true and a retry is pending, only the approval label shows.
 */
@Composable
fun AssistantWorkingIndicator(
    activityTitle: String?,
    retryPresentation: ProviderRetryPresentation?,
    waitingForApproval: Boolean,
) {
    val strings = LocalStrings.current
    // Keyed on retryPresentation, so a new retry starts from a fresh timestamp instead of a stale
    // one.
    var now by remember(retryPresentation) { mutableLongStateOf(System.currentTimeMillis()) }
    // Tick once per second so the retry countdown stays current until the retry time is reached.
    LaunchedEffect(retryPresentation) {
        // The effect restarts whenever retryPresentation changes, which cancels the old loop. A
        // null presentation ends it at once. With nextRetryAtUnixMs 5 seconds ahead, it runs about
        // five ticks and then stops for good.
        while (retryPresentation != null && now < retryPresentation.nextRetryAtUnixMs) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    val text = when {
        // strings::invoke passes the lookup function itself, so the helper can translate the keys
        // it builds.
        waitingForApproval -> toolActionLabel("awaiting_approval", strings::invoke)
        retryPresentation != null -> providerRetryText(retryPresentation, now, strings::invoke)
        // The activity title is handed over as a key for toolActionLabel. A null or blank title
        // falls through to the generic text.
        !activityTitle.isNullOrBlank() -> toolActionLabel(activityTitle, strings::invoke)
        else -> strings("ios.galdaren_is_working.36573c8178")
    }
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("assistant-working"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(15.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text,
            modifier = Modifier.testTag("assistant-working-label"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The locale comes from strings.code. The four localized words are looked up here and passed in,
 * so chatTimeLabel gets ready-made labels for the kinds it can produce.
 */
@Composable
fun ChatTimeSeparator(message: ChatMessage, kind: ChatTimeKind) {
    val strings = LocalStrings.current
    val label = chatTimeLabel(
        message.createdAt,
        kind,
        Locale.forLanguageTag(strings.code),
        strings("ios.yesterday.da24830f1f"),
        strings("ios.personal_assistant.4249e32d21"),
        strings("ios.scheduled_tasks.417b1aedac"),
        strings("ios.projects.report"),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 16.dp)
            .testTag("time-${message.id}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This divider and the one after the label both take weight 1f, so they split the leftover
        // width equally and keep the label centred.
        HorizontalDivider(Modifier.weight(1f), thickness = 0.5.dp)
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(Modifier.weight(1f), thickness = 0.5.dp)
    }
}

@Composable
fun UsedToolsCard(message: ChatMessage) {
    // Keyed on message.id, so the expanded flag survives configuration changes and starts
    // collapsed for each different message.
    var expanded by rememberSaveable(message.id) { mutableStateOf(false) }
    // Lines are rebuilt only when the message text or displayKind changes, not on every expand or
    // collapse.
    val lines = remember(message.text, message.displayKind) { toolDisplayLines(message) }
    Column(
        Modifier.fillMaxWidth().testTag("tools-${message.id}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TextButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.fillMaxWidth().testTag("tools-toggle-${message.id}"),
            contentPadding = PaddingValues(vertical = 6.dp),
        ) {
            // The header count is the sum of the per-line counts. For example, lines with counts 2
            // and 3 show "· 5".
            Text(
                "${tr("ios.used_actions.8df9826945")} · ${lines.sumOf { it.count }}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(7.dp))
            Icon(
                if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The weighted spacer takes the remaining button width, so the title and arrow sit at
            // the start instead of centred.
            Spacer(Modifier.weight(1f))
        }
        if (expanded) {
            Column(Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                lines.forEach { line ->
                    Text("${line.title} · ${line.count}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
fun ChatStatusCard(message: ChatMessage, read: (String) -> Unit) {
    val strings = LocalStrings.current
    val clipboard = LocalClipboardManager.current
    var menuOpen by remember { mutableStateOf(false) }
    // This is true only for agent_progress messages whose content isRunningInstruction matches
    // against every translation of the key. It is recomputed when the message or the language
    // changes.
    val runningInstruction = remember(message, strings) {
        message.displayKind == "agent_progress" && isRunningInstruction(
            message = message,
            translations = strings.variants(runningInstructionKey),
        )
    }
    // A null result means the message is not a compression notice.
    val compression = remember(message.text, strings) {
        compressionPresentation(
            content = message.text,
            readyTitles = strings.variants("ios.context_compression.finished_title", listOf("cs", "en")),
            finishedTemplates = strings.variants("ios.context_compression.finished_detail", listOf("cs", "en")),
            strings = strings::invoke,
        )
    }
    // Quiet personal-assistant kinds are only passed to ChatStatusText to change how the text is
    // styled.
    val quiet = message.displayKind in setOf(
        "personal_assistant_quiet_single",
        "personal_assistant_quiet",
    )
    // A running instruction shows the localized key text in place of the raw message, and a
    // compression notice shows its own text. The chosen text is also what Copy and Read aloud act
    // on.
    val text = when {
        runningInstruction -> strings(runningInstructionKey)
        compression != null -> compression.text
        else -> message.text
    }
    // One blue tints the compression icon, the background at 10% alpha and the border at 16%
    // alpha.
    val blue = Color(0xFF007AFF)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .weight(1f, fill = false)
                .testTag("status-${message.id}"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The empty onClick is still needed, because combinedClickable requires it. The long
            // press is what opens the menu.
            Surface(
                modifier = Modifier.combinedClickable(
                    onClick = {},
                    onLongClick = { menuOpen = true },
                ),
                shape = RoundedCornerShape(18.dp),
                color = if (compression != null) {
                    blue.copy(alpha = 0.10f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
                border = when {
                    // Running instructions get a thin outline, compression notices a blue border,
                    // and all other messages have none.
                    runningInstruction -> BorderStroke(
                        0.5.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                    )
                    compression != null -> BorderStroke(1.dp, blue.copy(alpha = 0.16f))
                    else -> null
                },
            ) {
                Row(
                    Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (compression != null) {
                        Icon(
                            Icons.Default.UnfoldLess,
                            null,
                            modifier = Modifier.size(17.dp),
                            tint = blue,
                        )
                    }
                    SelectionContainer {
                        ChatStatusText(quiet, runningInstruction, text, compression)
                    }
                }
            }
            // The menu sits inside the Box, so it anchors to the bubble's position.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { copyMenuLabel() },
                    onClick = {
                        clipboard.setText(AnnotatedString(text))
                        menuOpen = false
                    },
                )
                // Copy is always offered, but Read aloud only appears when the text has
                // non-whitespace content.
                if (text.isNotBlank()) DropdownMenuItem(
                    text = { readMenuLabel() },
                    onClick = { read(text); menuOpen = false },
                )
            }
        }
        // The fixed 52dp gap keeps status bubbles from reaching the right edge.
        Spacer(Modifier.width(52.dp))
    }
}

/**
 * Label text is looked up through tr using the English phrase as its key.
 */
@Composable
private fun copyMenuLabel() = Text(tr("Copy"))

/**
 * Same lookup pattern as copyMenuLabel, for the read-aloud menu item.
 */
@Composable
private fun readMenuLabel() = Text(tr("Read aloud"))
