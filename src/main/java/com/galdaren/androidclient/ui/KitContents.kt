/*
 * Top-level composable lambdas that supply icons and button labels; each label goes through tr, so
 * the text is whatever tr returns when the lambda composes.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button and icon contents shared by the kit's components.
 */
val emptyRowScopeLambda: @Composable RowScope.() -> Unit = {}
/**
 * Held as top-level values, so every caller passes the same lambda instance instead of creating a
 * new one on each composition.
 */
val refreshIconLambda: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = tr("Refresh")) }
val retryButtonTextLambda: @Composable RowScope.() -> Unit = { Text(text = tr("Retry")) }
val backIconLambda: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back")) }
val cancelButtonTextLambda: @Composable RowScope.() -> Unit = { Text(text = tr("Cancel")) }
val cancelTextButtonLambda: @Composable RowScope.() -> Unit = { Text(tr("Cancel")) }
/**
 * The label takes the current theme's error color, read from MaterialTheme when the lambda
 * composes.
 */
val confirmErrorTextLambda: @Composable RowScope.() -> Unit = { Text(tr("Confirm"), color = MaterialTheme.colorScheme.error) }
