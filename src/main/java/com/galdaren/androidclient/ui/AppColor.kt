/*
 * Pairs each named color with 0xRRGGBB foreground and background values for the light and dark
 * themes, and turns them into opaque Compose colors on request.
 */
package com.galdaren.androidclient.ui

import androidx.compose.ui.graphics.Color

enum class AppColor(val wireName: String, val lightForeground: Long, val lightBackground: Long, val darkForeground: Long, val darkBackground: Long) {
    Default("default", 0x000000, 0xF2F2F7, 0xFFFFFF, 0x1C1C1E),
    Blue("blue", 0x0066CC, 0xE3F2FF, 0x82BCFF, 0x142A42),
    Green("green", 0x087A31, 0xE5F4E9, 0x80D697, 0x173421),
    Yellow("yellow", 0x765800, 0xFFF4CD, 0xFFE080, 0x352D15),
    Red("red", 0xB42324, 0xFDE9E7, 0xFFAAA4, 0x3D2020),
    Orange("orange", 0xA34400, 0xFFF0E3, 0xFFB47D, 0x3B281C),
    Purple("purple", 0x713BBC, 0xF1E8FC, 0xD4ACFF, 0x30213F),
    /**
     * Black reverses the pattern of the others: white on black in the light theme, black on white
     * in the dark theme.
     */
    Black("black", 0xFFFFFF, 0x000000, 0x000000, 0xFFFFFF);

    /**
     * ORing in 0xFF000000 adds full alpha, so Blue with dark=true yields 0xFF82BCFF.
     */
    fun foreground(dark: Boolean) = Color(0xFF000000 or if (dark) darkForeground else lightForeground)

    fun background(dark: Boolean) = Color(0xFF000000 or if (dark) darkBackground else lightBackground)
}
