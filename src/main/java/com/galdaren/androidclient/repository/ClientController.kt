/*
 * Defines the operations a client UI can invoke: pairing, project management, messaging,
 * approvals, attachment download and raw RPC calls. Their results surface through one observable
 * state flow. The suspend methods must be called from a coroutine.
 */
package com.galdaren.androidclient.repository

import android.net.Uri
import com.galdaren.androidclient.model.ClientState
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

interface ClientController {
    /**
     * Observers read all client data from this flow rather than from method return values, apart
     * from downloadAttachment and rpc.
     */
    val state: StateFlow<ClientState>
    suspend fun pair(payload: String, pairingKey: String = "")
    fun setExternalAuthenticationActive(active: Boolean)
    {}
    suspend fun disconnect()
    suspend fun createProject(name: String)
    suspend fun renameProject(id: String, name: String)
    suspend fun selectProject(id: String?)
    suspend fun completeProject(id: String)
    suspend fun deleteProject(id: String)
    suspend fun restoreProject(id: String)
    suspend fun loadOlder(sessionId: String? = null)
    suspend fun send(text: String, attachments: List<Uri> = emptyList(), sessionId: String? = null)
    suspend fun stop(sessionId: String? = null)
    suspend fun approve(requestId: String, allow: Boolean)
    suspend fun approveUntilTaskEnd(requestId: String)
    suspend fun retry(messageId: String)
    suspend fun downloadAttachment(messageId: String, attachmentId: String): String
    suspend fun rpc(method: String, payload: JSONObject = JSONObject()): JSONObject
    fun setForeground(active: Boolean)
}
