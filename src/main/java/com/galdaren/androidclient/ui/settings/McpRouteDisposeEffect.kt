/*
 * Cleans up when the MCP route is disposed: it cancels any running test job, turns external
 * authentication off, and clears the cached profiles.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import com.galdaren.androidclient.repository.ClientController

internal class McpRouteDisposeEffect(
    private val state: McpState,
    private val controller: ClientController
) : DisposableEffectResult {
    override fun dispose() {
        state.testJob?.cancel()
        controller.setExternalAuthenticationActive(false)
        state.profiles = emptyList()
    }
}
