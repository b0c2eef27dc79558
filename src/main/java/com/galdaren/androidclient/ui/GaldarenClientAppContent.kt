/*
 * Picks which screen to show from a string route held in shared mutable state, showing only
 * pairing until the client is paired. The history list works as a back stack: navigate pushes the
 * current route and then switches, and navigateBack pops the last entry, falling back to chat when
 * the stack is empty. Each route key gets its own slot in a saveable state holder, so a screen's
 * saved state comes back when its route is shown again.
 */
package com.galdaren.androidclient.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.settings.ServerSettingsScreen

@Composable
internal fun GaldarenClientAppContent(
    controller: ClientController,
    preferences: ClientPreferences,
    initialLink: String?,
    consumeLink: () -> Unit,
    stateHolder: State<ClientState>,
    routeHolder: MutableState<String>,
    notificationHolder: MutableState<String?>,
    history: SnapshotStateList<String>
) {
    val state by stateHolder
    var route by routeHolder
    var notificationEvent by notificationHolder
    // Unpaired clients see only the pairing screen, and neither the route nor the history is reset
    // here.
    if (!state.paired) {
        PairingScreen(controller, state, preferences, initialLink, consumeLink)
        return
    }
    // Chat screen state is saved separately for each selected project
    val routeKey = if (route == "chat") "chat/${state.selectedProjectId ?: "main"}" else route
    val saveableStateHolder = rememberSaveableStateHolder()
    saveableStateHolder.SaveableStateProvider(routeKey) {
        when {
            // The chat screen gets the pending notification event and clears it by setting it to
            // null once it is consumed.
            route == "chat" -> ChatScreen(
                controller,
                state,
                preferences,
                { navigate(history, routeHolder, "menu") },
                { navigate(history, routeHolder, "projects") },
                notificationEvent
            ) { notificationEvent = null }
            route == "menu" -> MenuScreen(state, { target -> navigate(history, routeHolder, target) }) { navigateBack(history, routeHolder) }
            route == "app" -> AppSettingsScreen(controller, preferences, state) { navigateBack(history, routeHolder) }
            route == "projects" -> ProjectsScreen(
                controller,
                state,
                { history.clear(); route = "chat" },
                { navigateBack(history, routeHolder) }
            )
            // The text after the prefix is passed on, so "settings/abc" gives "abc".
            route.startsWith("settings/") -> ServerSettingsScreen(
                controller,
                route.removePrefix("settings/"),
                { target -> navigate(history, routeHolder, target) }
            ) { navigateBack(history, routeHolder) }
            else -> FeatureScreen(controller, state, route, { navigateBack(history, routeHolder) }) { target ->
                navigate(history, routeHolder, target)
            }
        }
    }
}

/** Pushes the current route, even when [target] is the same, and opens [target]. */
internal fun navigate(history: SnapshotStateList<String>, route: MutableState<String>, target: String) { history.add(route.value); route.value = target }

/** An empty history falls back to chat. */
internal fun navigateBack(history: SnapshotStateList<String>, route: MutableState<String>) { route.value = history.removeLastOrNull() ?: "chat" }

/**
 * Same as navigateBack, with the same fallback to chat.
 */
internal fun back(history: SnapshotStateList<String>, route: MutableState<String>) = navigateBack(history, route)
