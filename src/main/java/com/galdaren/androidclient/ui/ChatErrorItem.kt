/*
 * Renders a lazy list item that shows one error notice.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.model.ClientState

class ChatErrorItem(
    private val state: ClientState,
    private val voice: VoiceController,
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The local error comes first, then the client state's, then the voice controller's; if
        // all three are null, ErrorNotice receives null.
        ErrorNotice(errorState.value ?: state.error ?: voice.error)
    }
}
