/*
 * Reports whether a client state's connection text is exactly "live".
 */
package com.galdaren.androidclient.repository

import com.galdaren.androidclient.model.ClientState

internal fun isLiveConnection(state: ClientState): Boolean = state.connection == "live"
