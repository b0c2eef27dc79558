/*
 * Compose effect cleanup that reports the settings as no longer dirty when disposed.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.DisposableEffectResult

internal class MediaSettingsDisposable(private val onDirty: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onDirty(false)
    }
}
