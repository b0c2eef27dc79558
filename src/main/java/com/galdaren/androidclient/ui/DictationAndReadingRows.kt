/*
 * Shows dictation and reading language choice rows that offer the same languages map but read and
 * write separate preferences.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class DictationAndReadingRows(private val preferences: ClientPreferences) {
    @Composable
    operator fun ColumnScope.invoke() {
        ChoiceRow(
            tr("ios.dictation_language.6c64cfb6c0"),
            preferences.dictationLanguage,
            languages,
            preferences::dictation
        )
        ChoiceRow(
            tr("ios.text_reading_language.f5793a28df"),
            preferences.readingLanguage,
            languages,
            preferences::reading
        )
    }
}
