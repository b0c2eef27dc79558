package com.galdaren.androidclient.ui.settings

/**
 * Suspends while sending a "set_enabled" change carrying the given flag.
 */
internal suspend fun setDiagnosticsEnabled(diagnostics: DiagnosticsState, enabled: Boolean) = diagnostics.change("set_enabled", enabled)
