/*
 * Drives attachment flows through MainActivity's composer and chat timeline on top of
 * MainActivityStandInTest with its files setup. Files reach the app as FileProvider content URIs:
 * pick presses a menu entry and answers the activity recorded as started for result, then send
 * types and sends a message. Assertions compare the repository's message state with what
 * host.files received or offered. They also cover the progress left when the host's requestLimit
 * stops a transfer halfway, and its resumption after a retry and a host restart. reset restores an
 * unlimited request limit and clears FileProvider's cached roots before each test.
 */
package com.galdaren.androidclient.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.model.ChatMessage
import com.galdaren.androidclient.net.AttachmentRules
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** Files in the chat from MainActivity, paired with the stand-in relay and host. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AttachmentsStandInTest : MainActivityStandInTest("files") {
    override fun reset() {
        // The third test lowers the limit, so each test starts unlimited.
        host.files.requestLimit = Int.MAX_VALUE
        // FileProvider keeps each authority's roots for the process; each test has its own files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A file the app's provider serves, as a picker would hand it back. */
    private fun file(name: String, bytes: ByteArray): Uri = FileProvider.getUriForFile(app, "com.galdaren.androidclient.files",
        File(app.filesDir, "attachments").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) })

    /** Chooses [item] in the attachment menu and answers the system screen it starts. */
    private fun pick(item: String, answer: (Intent) -> Intent?) {
        // The attachment menu opens from the composer; item is the entry's visible text.
        compose.onNodeWithTag("composer-attachment").performClick()
        compose.onNodeWithText(item).performClick()
        // The intent the menu entry launched for a result, used both to build the answer and to
        // route the reply.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // The result is delivered on the UI thread with RESULT_OK; a null answer, as in the camera
        // case, still counts as success.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, answer(started.intent)) }
        // Waiting for idle lets the chip appear before the next pick.
        compose.waitForIdle()
    }

    /**
     * Replaces all text in the composer's single editable node, then presses send.
     */
    private fun send(text: String) { compose.onNode(hasSetTextAction()).performTextReplacement(text); compose.onNodeWithTag("composer-send").performClick() }
    /**
     * Looks up by text and takes the last match, so a retried message is still found after its id
     * changes.
     */
    private fun message(text: String): ChatMessage? = repository.state.value.messages.lastOrNull { it.text == text }
    /** Scrolls the timeline to a node once it is listed. */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.waitUntil(20_000) { runCatching { compose.onNodeWithTag("chat-timeline").performScrollToNode(matcher) }.isSuccess }
    /**
     * The timeline only lists nodes it has laid out, so the chip is scrolled into view first.
     */
    private fun chip(id: String) = scrollTo(hasTestTag("attachment-$id")).let { compose.onNodeWithTag("attachment-$id") }
    /**
     * Lowercase hex of the SHA-256, two digits a byte, as the receipt lists it.
     */
    private fun sha(bytes: ByteArray) = BridgeCrypto.sha256(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun photoCameraAndFileGoWithAMessageAndTheReplysFileIsPreviewedAndSaved() {
        live()
        // 70_000 bytes cycling through 0 to 250, e.g. byte 251 is 0 again.
        val photo = ByteArray(70_000) { (it % 251).toByte() }
        val notes = "winter tyres: four, 205/55 R16".toByteArray()
        val shot = ByteArray(300_000) { (it % 13).toByte() }
        pick("Choose photo or video") { Intent().setData(file("photo.png", photo)) }
        pick("Take photo") { request ->
            @Suppress("DEPRECATION") val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The camera case writes its bytes to the EXTRA_OUTPUT URI the request carries and
            // answers with no data.
            app.contentResolver.openOutputStream(output)!!.use { it.write(shot) }
            null
        }
        pick("Choose file") { Intent().setData(file("notes.txt", notes)) }
        // A fourth file, spare.bin, is removed again before sending.
        pick("Choose file") { Intent().setData(file("spare.bin", ByteArray(10))) }
        // The last chip is taken off again before sending.
        compose.onAllNodesWithTag("composer-attachment-remove")[3].performClick()
        // Sends the three remaining files with the message.
        send("three files")
        compose.waitUntil(30_000) { message("three files")?.status == "delivered" }
        val sent = message("three files")!!.attachments
        assertEquals(3, sent.size)
        // Every attachment of the delivered message is available at full progress.
        assertTrue(sent.all { it.status == "available" && it.progress == 1f })
        // The host got each whole, its hash checked, and answers with a receipt naming them.
        val received = sent.map { host.files.incoming.getValue(it.id) }
        // The host holds each file complete, keyed by attachment id.
        assertEquals(listOf("complete", "complete", "complete"), received.map { it.state })
        // The camera shot, picked second, arrived byte for byte.
        assertArrayEquals(shot, received[1].data)
        // The picked names reach the host's manifests.
        assertEquals(listOf("photo.png", "notes.txt"), listOf(received[0].manifest.sanitizedName, received[2].manifest.sanitizedName))
        // The reply is a message with one attachment, the receipt.
        compose.waitUntil(30_000) { repository.state.value.messages.lastOrNull()?.attachments?.singleOrNull()?.status == "available" }
        val receipt = repository.state.value.messages.last().attachments.single()
        // The receipt chip is named received-files.txt; clicking it opens a preview.
        chip(receipt.id).assertTextEquals("received-files.txt").performClick()
        // Each receipt line is name, size and hash separated by tabs, e.g. photo.png, 70000 and
        // the photo's hash.
        compose.waitUntil(45_000) { compose.onAllNodes(hasText("photo.png\t70000\t${sha(photo)}", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("attachment-preview-text").assertTextContains("notes.txt\t${notes.size}\t${sha(notes)}", substring = true)
        // Save writes the file where the user chose and closes the preview.
        val destination = File(app.cacheDir, "saved-receipt.txt")
        // Save starts ACTION_CREATE_DOCUMENT, titled with the file's name.
        compose.onNodeWithTag("attachment-save").performClick()
        val create = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "received-files.txt", create.intent.action to create.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The user's chosen place is answered with a file URI in the cache folder.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destination))) }
        // The preview closes once the save has finished.
        compose.waitUntil(45_000) { compose.onAllNodes(hasTestTag("attachment-preview")).fetchSemanticsNodes().isEmpty() }
        // The saved bytes equal what the host sent.
        assertArrayEquals(host.files.outgoing.getValue(receipt.id).data, destination.readBytes())
    }

    @Test
    fun aProjectMessagesFileIsListedOnceDelivered() {
        // The project scenario seeds one active assignment and a Garden plan project.
        live()
        // The project list brings the active assignments before any project is opened.
        compose.waitUntil(20_000) { repository.state.value.assignments.map { it.title } == listOf("Draw the bed layout") }
        compose.onNodeWithTag("chat-title").performClick()
        // The project is chosen from the list behind the chat title.
        compose.onNodeWithText("Garden plan").performClick()
        compose.waitUntil(10_000) { repository.state.value.selectedProjectId != null }
        pick("Choose file") { Intent().setData(file("apple-varieties.txt", "Cox, Egremont Russet".toByteArray())) }
        send("Order 12 bare-root apple trees")
        compose.waitUntil(30_000) { message("Order 12 bare-root apple trees")?.status == "delivered" }
        // The file keeps its name, and the text file is typed text/plain.
        assertEquals(listOf("apple-varieties.txt" to "text/plain"), message("Order 12 bare-root apple trees")!!.attachments.map { it.name to it.mime })
    }

    @Test
    fun tooLargeAndMismatchedFilesAreRefusedAndARetriedMessagesFileResumesAfterReconnecting() {
        live()
        // A file over 50 MiB is refused while it is copied, and nothing of it is kept.
        val big = Uri.parse("content://com.galdaren.test/big.bin")
        shadowOf(app.contentResolver).registerInputStreamSupplier(big) {
            object : InputStream() {
                /**
                 * One byte over MAX_SIZE, so the copy must overrun the limit.
                 */
                var left = AttachmentRules.MAX_SIZE + 1
                override fun read() = if (left-- > 0) 0 else -1
                /**
                 * Bulk reads return up to len bytes from what is left, then -1.
                 */
                override fun read(b: ByteArray, off: Int, len: Int) = if (left <= 0) -1 else minOf(len.toLong(), left).toInt().also { left -= it }
            }
        }
        pick("Choose file") { Intent().setData(big) }
        send("too big")
        // The refusal shows as attachment_too_large in the timeline.
        scrollTo(hasText("attachment_too_large"))
        // No partial .blob copy is left in the attachments folder.
        assertTrue(File(app.filesDir, "attachments").listFiles()!!.none { it.name.endsWith(".blob") })

        // A file whose hash does not match its manifest is cancelled, and opening it fails.
        val bad = host.files.offer("list.txt", "text/plain", "eggs, milk".toByteArray(), BridgeCrypto.sha256("eggs".toByteArray()))
        host.injectEvent(JSONObject().put("role", "assistant").put("text", "Your list")
            .put("attachments", JSONArray().put(JSONObject().put("id", bad).put("name", "list.txt").put("mime", "text/plain"))))
        // The host's side is cancelled and the chat shows the attachment as failed.
        compose.waitUntil(30_000) { host.files.outgoing.getValue(bad).state == "cancelled" && message("Your list")?.attachments?.single()?.status == "failed" }
        // The chip label adds Failed; opening it shows attachment_failed.
        chip(bad).assertTextEquals("list.txt · Failed").performClick()
        scrollTo(hasText("attachment_failed"))

        // The host takes half of a file, the connection drops, and the rest follows on the next one.
        host.files.requestLimit = 2
        // One million random bytes, so the final comparison shows that both halves joined
        // correctly.
        val album = BridgeCrypto.randomBytes(1_000_000)
        pick("Choose file") { Intent().setData(file("album.bin", album)) }
        send("half now")
        compose.waitUntil(30_000) { message("half now")?.attachments?.single()?.progress == 0.5f }
        val id = message("half now")!!.attachments.single().id
        // The chip shows the halfway progress as 50%.
        chip(id).assertTextEquals("album.bin · 50%")
        val failed = message("half now")!!.id
        // The message stays pending while its file is incomplete.
        assertEquals("pending", message("half now")!!.status)
        // The message fails on its way; its retry goes again with the file.
        runBlocking { repository.database.markOutgoing(failed, "failed"); repository.refreshMessages() }
        // The retry button is tagged with the failed message's id.
        scrollTo(hasTestTag("retry-$failed"))
        compose.onNodeWithTag("retry-$failed").performClick()
        // The retry appears as a message with a new id.
        compose.waitUntil(20_000) { message("half now")?.id != failed }
        host.files.requestLimit = Int.MAX_VALUE
        // The limit is lifted and the host restarts, so the remainder must go on a new connection.
        host.restart()
        compose.waitUntil(40_000) { message("half now")?.status == "delivered" }
        // The delivered event's metadata lists the same transfer id, so the retry resumed the
        // first transfer instead of starting a new one.
        assertEquals(JSONArray().put(id).toString(), host.desktop.events().map { JSONObject(it.getString("content")) }
            .last { it.optString("text") == "half now" }.getJSONObject("metadata").getString("attachment_transfer_ids_v2"))
        assertEquals("complete", host.files.incoming.getValue(id).state)
        // The host holds the whole album, the first half together with the rest.
        assertArrayEquals(album, host.files.incoming.getValue(id).data)
    }
}
