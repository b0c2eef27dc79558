package com.galdaren.androidclient.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.robolectric.RuntimeEnvironment

/** Feature screens opened at their route in the app's route table, paired with the stand-in host. */
abstract class RouteScreenTest : StandInScreenTest() {
    // Opened once the start-up project calls are answered, so the screen's first call is not in their burst.
    fun open(route: String) = start(ready = { it.projects.isNotEmpty() }) { state ->
        GaldarenClientAppContent(repository, ClientPreferences(RuntimeEnvironment.getApplication()), null, {}, rememberUpdatedState(state), remember { mutableStateOf(route) }, remember { mutableStateOf(null) }, remember { mutableStateListOf() })
    }

    // By its click action: a row scrolled to the top of the form lies under the top bar.
    fun click(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
