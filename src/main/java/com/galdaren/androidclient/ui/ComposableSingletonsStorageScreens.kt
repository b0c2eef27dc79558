package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.RowScope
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
