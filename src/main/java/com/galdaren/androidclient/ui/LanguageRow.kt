/*
 * Shows one choice row for the app language, offering the shared languages map and storing the
 * pick through preferences.language.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class LanguageRow(private val preferences: ClientPreferences) {
    @Composable
    operator fun ColumnScope.invoke() {
        ChoiceRow(tr("ios.app_language.01e1787a9e"), preferences.language, languages, preferences::language)
    }
}
