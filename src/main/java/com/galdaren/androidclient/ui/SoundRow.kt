/*
 * Shows a notification sound choice row with two fixed ids and stores the chosen id via
 * preferences.sound.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class SoundRow(private val preferences: ClientPreferences) {
    @Composable
    operator fun ColumnScope.invoke() {
        ChoiceRow(
            tr("ios.notification_sound.f76ca59e1c"),
            preferences.sound,
            mapOf("default" to tr("Default"), "galdaren" to "Galdaren"),
            preferences::sound
        )
    }
}
