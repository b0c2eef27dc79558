/*
 * Adapts McpState.reload into a suspend action taking the state.
 */
package com.galdaren.androidclient.ui.settings

/**
 * Action that only reloads MCP state, sending no request first.
 */
internal class ReloadMcpState: suspend (McpState) -> Unit {
	override suspend fun invoke(
		it: McpState,
	) {
		it.reload()
    }
}
