/*
 * Renders a Compose form for editing a ScheduleDraft held in a shared MutableState, and sends the
 * result through rpc.call as "scheduled_tasks.upsert". Each input writes a modified copy of the
 * draft back into draftState. The schedule kind decides which timing fields appear. While rpc.busy
 * is set, every input is disabled and the kind chooser is replaced by a ValueRow.
 */
package com.galdaren.androidclient.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

internal class ScheduleEditorContent(
    private val rpc: RpcScreenState,
    private val context: Context,
    private val back: () -> Unit,
    private val draftState: MutableState<ScheduleDraft>,
    private val locale: Locale,
) {
    /**
     * Reads and writes go through draftState, so each copy() here replaces the shared state and
     * triggers recomposition.
     */
    private var draft: ScheduleDraft by draftState

    @Composable
    fun ColumnScope.Content() {
        OutlinedTextField(
            draft.title,
            { draft = draft.copy(title = it) },
            Modifier.fillMaxWidth(),
            enabled = !rpc.busy,
            label = { Text(tr("Title")) },
        )
        // Keys are the stored kind values and map values are the translated labels, so the chooser
        // writes keys into the draft but shows labels.
        val kinds =
            mapOf(
                "interval" to tr("Interval"),
                "daily" to tr("Daily"),
                "weekly" to tr("Weekly"),
                "once" to tr("Once"),
            )
        if (rpc.busy) {
            // getValue throws NoSuchElementException if draft.kind is not one of the four keys.
            ValueRow(tr("Schedule"), kinds.getValue(draft.kind))
        } else {
            ChoiceRow(tr("Schedule"), draft.kind, kinds) {
                draft = draft.copy(kind = it)
            }
        }
        // A kind outside these branches shows no timing field, because this when has no else.
        when (draft.kind) {
            "once" -> {
                DateTimeRow(tr("Date and time"), draft.at, !rpc.busy) {
                    draft = draft.copy(at = it)
                }
            }
            "daily", "weekly" -> {
                // pickTime receives the whole state holder rather than the current draft value.
                NavRow(
                    tr("Time"),
                    time = draft.time,
                    enabled = !rpc.busy,
                ) { pickTime(context, draftState) }
            }
            "interval" -> {
                OutlinedTextField(
                    draft.interval,
                    { draft = draft.copy(interval = it) },
                    enabled = !rpc.busy,
                    label = { Text(tr("Interval (minutes)")) },
                    isError = draft.interval.toIntOrNull() !in 1..10_080,
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                )
                Text(
                    tr("shared.scheduler.interval_range"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (draft.kind == "weekly") {
                for (day in 1..7) {
                    // Day 1 is Sunday, the rest follow in order
                    val dayOfWeek =
                        DayOfWeek.of(if (day == 1) 7 else day - 1)
                    SwitchRow(
                        dayOfWeek.getDisplayName(TextStyle.FULL, locale),
                        draft.weekdays.contains(day),
                        !rpc.busy,
                    ) {
                        // Each toggle adds or removes only this row's day number and leaves the
                        // other selected days unchanged.
                        draft =
                            draft.copy(
                                weekdays =
                                    if (it) {
                                        draft.weekdays + day
                                    } else {
                                        draft.weekdays - day
                                    },
                            )
                    }
                }
        }
        SwitchRow(tr("Enabled"), draft.enabled, !rpc.busy) {
            draft = draft.copy(enabled = it)
        }
        SwitchRow(
            tr("Use recent chat messages"),
            draft.includeHistory,
            !rpc.busy,
        ) {
            draft = draft.copy(includeHistory = it)
        }
        OutlinedTextField(
            draft.prompt,
            { draft = draft.copy(prompt = it) },
            Modifier.fillMaxWidth(),
            enabled = !rpc.busy,
            label = { Text(tr("Prompt")) },
            minLines = 6,
        )
        // The button needs both draft.valid, computed by ScheduleDraft, and an idle rpc. A second
        // upsert therefore cannot start while one is running.
        Button(
            {
                // back() runs only as the completion callback, so the editor stays open until
                // rpc.call invokes it.
                rpc.call("scheduled_tasks.upsert", draft.payload()) { back() }
            },
            enabled = draft.valid && !rpc.busy,
        ) {
            Text(tr("Save"))
        }
    }
}
