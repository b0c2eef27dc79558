/*
 * A two-way choice row maps the boolean runs state to the keys tasks and runs.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SchedulerScreenChoiceRow(runs: MutableState<Boolean>) {
    val current = if (runs.value) "runs" else "tasks"
    val labels = mapOf("tasks" to tr("Tasks"), "runs" to tr("Recent runs"))
    // Any pick other than runs sets the flag to false, through setSchedulerRuns.
    ChoiceRow(tr("Show"), current, labels) { setSchedulerRuns(runs, it == "runs") }
}
