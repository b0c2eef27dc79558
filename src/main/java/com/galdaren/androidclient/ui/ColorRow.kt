/*
 * Shows an app color choice row keyed by each AppColor's wireName, turning the picked id back into
 * an AppColor for preferences.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class ColorRow(private val preferences: ClientPreferences) {
    @Composable
    operator fun ColumnScope.invoke() {
        ChoiceRow(
            tr("shared.appearance.app_color"),
            preferences.color.wireName,
            AppColor.entries.associate { it.wireName to tr("shared.appearance.color.${it.wireName}") },
            { id -> preferences.color(AppColor.entries.first { it.wireName == id }) }
        )
    }
}
