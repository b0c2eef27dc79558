/*
 * Renders the AI settings screen as a small router keyed on the first element of path. An empty
 * path shows the top-level list, and "new", "model" and "media" open their own sub-pages. Any
 * other segment is treated as an account id. Sub-pages are reached only by passing a segment to
 * onNavigate, so the caller owns the path. Media pages report unsaved edits through dirtyMedia,
 * and changing mediaReload recreates them.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.NavRow
import com.galdaren.androidclient.ui.child
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr

@Composable
fun ColumnScope.AiSettingsFormContent(
    state: SettingsState,
    path: List<String>,
    onNavigate: (String) -> Unit,
    dirtyMedia: MutableState<Boolean>,
    mediaReload: MutableIntState,
) {
    SettingsStatus(state)
    // Nothing below renders until loading finishes, but the status above still shows.
    if (!state.loaded) return
    when (val selected = path.firstOrNull()) {
        null -> {
            TextModelSettings(state)
            Group {
                CloudBanner {
                    // "cloud" has no branch of its own, so it reaches the else case and opens as
                    // an account id.
                    onNavigate("cloud")
                }
            }
            Group(tr("AI accounts")) {
                // Each subtitle joins preset, model id and a Default label with " · " after
                // dropping empty parts, giving for example "Preset · m1" for a non-default
                // account.
                objects(state.data, "providers").forEach { provider ->
                    NavRow(
                        text(provider, "display_name"),
                        subtitle = listOf(text(provider, "preset_name"), text(provider, "model_id"), if (provider.optBoolean("is_default")) tr("Default") else "").filter { it.isNotEmpty() }.joinToString(" · "),
                        onClick = { onNavigate(text(provider, "id")) },
                    )
                }
                NavRow(tr("Add AI account"), onClick = { onNavigate("new") })
            }

            val general = child(state.data, "general")
            // The step limit group appears only when the general section carries this key.
            if (general.has("autonomous_iteration_limit")) {
                Group(tr("Work step limit")) {
                    val saved = text(general, "autonomous_iteration_limit")
                    SavedField(state, "Work step limit", saved, "autonomous_iteration_limit", "advanced_runtime", false, 1..1000)
                }
            }

            objects(child(state.data, "media_settings"), "categories").forEach { category ->
                Group(tr(text(category, "titleKey"))) {
                    objects(category, "profiles").forEach { model ->
                        NavRow(
                            text(model, "name"),
                            subtitle = "${text(model, "provider")} · ${text(model, "model")}",
                            onClick = { onNavigate("media/${text(category, "id")}/${text(model, "id")}") },
                        )
                    }
                    // Media routes take the form media/<category id>/<profile id>, with "new" in
                    // place of a profile id when adding one.
                    NavRow(tr("Add AI account"), onClick = { onNavigate("media/${text(category, "id")}/new") })
                }
            }
        }
        "new" -> AddAiAccount(state, onNavigate)
        "model" -> TextModelSettings(state)
        "media" -> key(mediaReload.intValue) {
            // Keying on mediaReload discards this page's remembered state whenever the counter
            // changes. The page receives the path without its "media" segment.
            MediaSettings(
                state,
                path.drop(1),
                onNavigate,
                onChange = { value -> dirtyMedia.value = value },
            )
        }
        else -> AiAccountSettings(state, selected, onNavigate)
    }
}

/** The Galdaren cloud account's row; its page is the account whose id is "cloud". */
@Composable
internal fun CloudBanner(onClick: () -> Unit) =
    NavRow(tr("Galdaren Cloud"), subtitle = tr("settings.settings_view.this_ai_account_is_managed_by_galdaren_portal.8e19dab283"), onClick = onClick)
