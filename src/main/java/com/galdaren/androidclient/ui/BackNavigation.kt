/*
 * Lets any screen that takes a plain () -> Unit back action run back() over navigation state
 * shared through Compose snapshot types.
 */
package com.galdaren.androidclient.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Back callback usable as () -> Unit; each call passes the same history and route.
 */
internal class BackNavigation(
    private val history: SnapshotStateList<String>,
    private val route: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        back(history, route)
    }
}
