/*
 * Holds a menu item's id, title, icon and an optional capability string.
 */
package com.galdaren.androidclient.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuEntry(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val capability: String? = null,
)
