/*
 * Holds the collaborators and overridable callbacks that tests supply to the repository: storage,
 * credentials, a coroutine scope, an RPC function and hook lambdas.
 */
package com.galdaren.androidclient.repository

import galdaren.bridge.v2.GaldarenBridgeV2
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.Credentials
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ClientRepositoryTestHooks(
    val database: BridgeStore,
    val credentials: Credentials,
    val scope: CoroutineScope,
    val rpc: suspend (String, JSONObject) -> JSONObject,
) {
    /**
     * Left null until a test assigns a handler.
     */
    var receiveStream: ((GaldarenBridgeV2.AssistantStreamUpdate) -> Unit)? = null
    val initialized = CompletableDeferred<Unit>()
    /**
     * Both history hooks default to no-ops, so tests only set those they need.
     */
    var beforeHistoryProjection: suspend () -> Unit = {}
    var beforeHistoryCommit: () -> Unit = {}
    var clearPlatform: () -> Unit = {}
}
