/*
 * Keeps the database screen's field and button texts as ready-made lambdas. searchRowsLabel fits a
 * text field's label slot, and the rest take RowScope to fit a TextButton's content slot.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels of the database screen's fields and buttons.
 */
val searchRowsLabel: @Composable () -> Unit = { Text(tr("Search rows")) }
val backToTablesLabel: @Composable RowScope.() -> Unit = { Text(tr("Back to Tables")) }
val ascendingLabel: @Composable RowScope.() -> Unit = { Text(tr("Ascending")) }
val descendingLabel: @Composable RowScope.() -> Unit = { Text(tr("Descending")) }
val previousLabel: @Composable RowScope.() -> Unit = { Text(tr("Previous")) }
val nextLabel: @Composable RowScope.() -> Unit = { Text(tr("Next")) }
val clearLabel: @Composable RowScope.() -> Unit = { Text(tr("Clear")) }
val deleteLabel: @Composable RowScope.() -> Unit = { Text(tr("Delete")) }
val cancelLabel: @Composable RowScope.() -> Unit = { Text(tr("Cancel")) }
