/*
 * Signals a diagnostics request that the server answered with ok false.
 */
package com.galdaren.androidclient.ui.settings

internal class DiagnosticsRejected(message: String) : Exception(message)
