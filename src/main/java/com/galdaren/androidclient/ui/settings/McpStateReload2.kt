package com.galdaren.androidclient.ui.settings

/**
 * Action that only reloads MCP state, sending no request first.
 */
internal class McpStateReload2: suspend (com.galdaren.androidclient.ui.settings.McpState) -> Unit {
	override suspend fun invoke(
		it: com.galdaren.androidclient.ui.settings.McpState,
	) {
		it.reload()
    }
}
