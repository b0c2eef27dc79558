package com.galdaren.androidclient.ui.settings

/**
 * Suspends until the diagnostics state has finished its load call.
 */
internal suspend fun loadDiagnostics(diagnostics: DiagnosticsState) = diagnostics.load()
