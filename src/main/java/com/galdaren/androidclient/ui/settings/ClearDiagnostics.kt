/*
 * Suspends while passing a "clear" change to the given diagnostics state.
 */
package com.galdaren.androidclient.ui.settings

internal suspend fun clearDiagnostics(diagnostics: DiagnosticsState) = diagnostics.change("clear")
