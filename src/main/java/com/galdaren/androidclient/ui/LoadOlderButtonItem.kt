/*
 * Renders a full-width text button that loads earlier messages in a coroutine. The button is
 * disabled while history is loading, and LoadOlderAction writes any failure to the shared error
 * state.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadOlderButtonItem(
    private val state: ClientState,
    private val scope: CoroutineScope,
    private val controller: ClientController,
    private val session: String?,
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The click lambda is kept across recompositions and is rebuilt only when the scope,
        // controller or session changes.
        TextButton(
            onClick = remember(scope, controller, session) {
                {
                    scope.launch {
                        LoadOlderAction(controller, session, errorState).loadOlder()
                    }
                    // The explicit Unit makes the lambda return Unit instead of the Job from
                    // launch, which matches the type onClick expects.
                    Unit
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loadingHistory,
            content = { Text(tr("ios.load_earlier_messages.2dfc9470da")) },
        )
    }
}
