/*
 * Shows a media profile's provider, a read-only notice when it applies, and a button that makes
 * the profile its category's default. The button calls setMediaDefault, and is enabled only when
 * no edits are pending.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr
import org.json.JSONObject

internal class MediaSettingsDefaultAction(
    private val profile: JSONObject,
    private val state: SettingsState,
    private val category: JSONObject,
    private val id: String,
    private val changes: Map<String, String>,
    private val categoryID: String,
    private val apiKey: MutableState<String>,
) {
    /** Provider details and the "Set as default" action of a media profile. */
    @Composable
    operator fun ColumnScope.invoke() {
        ValueRow(tr("Provider"), profile.text("provider"))
        if (profile.optBoolean("readOnly")) {
            Text(tr("settings.ai_media.read_only"))
        }
        // True only for an enabled profile that is not already the category's selected one, with
        // no unsaved field changes and an empty API key field. This keeps the default from being
        // set while edits are pending.
        val canSetDefault = profile.optBoolean("enabled") &&
            category.text("selectedID") != id &&
            changes.isEmpty() && apiKey.value.isEmpty()
        // Remembered per state, category and profile, so the same lambda is reused until one of
        // them changes.
        val onClick: () -> Unit = remember(state, categoryID, profile) {
            { state.run { setMediaDefault(profile, categoryID) } }
        }
        ActionButton(
            "Set as default",
            state,
            enabled = canSetDefault,
            action = onClick,
        )
    }
}
