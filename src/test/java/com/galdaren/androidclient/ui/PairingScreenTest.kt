package com.galdaren.androidclient.ui

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingScreenTest : ScreenTest() {

    @Test
    fun aPairingLinkPrefillsTheCodeAndAFailedPairingShowsTheControllerError() {
        val controller = RefusingController()
        var consumed = 0
        compose.setContent { GaldarenClientApp(controller, ClientPreferences(RuntimeEnvironment.getApplication()), "galdaren://pair/v2#bundle") { consumed++ } }

        compose.onNodeWithTag("pairing-code").assertTextContains("galdaren://pair/v2#bundle")
        // consumed counts callback calls; 1 means the link was handed over exactly once.
        assertEquals(1, consumed)
        compose.onNodeWithTag("pairing-code").performTextReplacement("  not-a-pairing-code ")
        compose.onNodeWithText("shared.common.connect").performClick()
        compose.onNodeWithText("invalid_pairing_code").assertExists()
        // "  not-a-pairing-code " reaches pair as "not-a-pairing-code", with both ends trimmed.
        assertEquals(listOf("not-a-pairing-code"), controller.paired)
    }
}

/** Unpaired; pair records the code it gets and refuses it. Nothing else is called. */
private class RefusingController : ClientController {
    /**
     * Codes in the order pair received them.
     */
    val paired = mutableListOf<String>()
    override val state = MutableStateFlow(ClientState())
    /**
     * The message becomes the on-screen error that the test looks up by text.
     */
    override suspend fun pair(payload: String, pairingKey: String) { paired += payload; throw IllegalArgumentException("invalid_pairing_code") }
    override suspend fun disconnect() = TODO()
    override suspend fun createProject(name: String) = TODO()
    override suspend fun renameProject(id: String, name: String) = TODO()
    override suspend fun selectProject(id: String?) = TODO()
    override suspend fun completeProject(id: String) = TODO()
    override suspend fun deleteProject(id: String) = TODO()
    override suspend fun restoreProject(id: String) = TODO()
    override suspend fun loadOlder(sessionId: String?) = TODO()
    override suspend fun send(text: String, attachments: List<Uri>, sessionId: String?) = TODO()
    override suspend fun stop(sessionId: String?) = TODO()
    override suspend fun approve(requestId: String, allow: Boolean) = TODO()
    override suspend fun approveUntilTaskEnd(requestId: String) = TODO()
    override suspend fun retry(messageId: String) = TODO()
    override suspend fun downloadAttachment(messageId: String, attachmentId: String): String = TODO()
    override suspend fun rpc(method: String, payload: JSONObject): JSONObject = TODO()
    override fun setForeground(active: Boolean) = TODO()
}
