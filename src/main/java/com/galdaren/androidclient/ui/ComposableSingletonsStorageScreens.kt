package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 存储页面复用的单例 composable lambda。
 */
val storageScreensContent: @Composable () -> Unit = storageLambda4Content()
/**
 * Each factory below runs once, when these top-level vals are initialized; every screen using a
 * val then shares that single lambda instance.
 */
val storageScreensRowContent1: @Composable RowScope.() -> Unit = storageLambda302613189Content()
val storageScreensRowContent2: @Composable RowScope.() -> Unit = storageLambda1Content()
val storageScreensRowContent3: @Composable RowScope.() -> Unit = storageLambda5Content()
val storageScreensRowContent4: @Composable RowScope.() -> Unit = storageLambda2Content()
val storageScreensRowContent5: @Composable RowScope.() -> Unit = storageLambda678243660Content()
val storageScreensRowContent6: @Composable RowScope.() -> Unit = storageLambda6Content()
val storageScreensRowContent7: @Composable RowScope.() -> Unit = storageLambda7Content()
val storageScreensRowContent8: @Composable RowScope.() -> Unit = storageLambda3Content()

private fun storageLambda4Content(): @Composable () -> Unit = { Text(tr("Search rows")) }
private fun storageLambda302613189Content(): @Composable RowScope.() -> Unit = { Text(tr("Back to Tables")) }
private fun storageLambda1Content(): @Composable RowScope.() -> Unit = { Text(tr("Ascending")) }
private fun storageLambda5Content(): @Composable RowScope.() -> Unit = { Text(tr("Descending")) }
private fun storageLambda2Content(): @Composable RowScope.() -> Unit = { Text(tr("Previous")) }
private fun storageLambda678243660Content(): @Composable RowScope.() -> Unit = { Text(tr("Next")) }
private fun storageLambda6Content(): @Composable RowScope.() -> Unit = { Text(tr("Clear")) }
private fun storageLambda7Content(): @Composable RowScope.() -> Unit = { Text(tr("Delete")) }
private fun storageLambda3Content(): @Composable RowScope.() -> Unit = { Text(tr("Cancel")) }
