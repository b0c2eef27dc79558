/*
 * Checks RpcScreenState against a repository whose hooks answer from a fixed table and hold
 * usage.summary.get behind a gate. While that first call waits, a second call is refused at once
 * and never reaches the hooks. Replies replace data unless merge is set. A reply with ok false
 * sets error and keeps the old data, and the next good reply clears the error.
 */
package com.galdaren.androidclient.ui

import androidx.test.core.app.ApplicationProvider
import com.galdaren.androidclient.data.BridgeStore
import com.galdaren.androidclient.data.Credentials
import com.galdaren.androidclient.repository.ClientRepository
import com.galdaren.androidclient.repository.ClientRepositoryTestHooks
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RpcScreenStateTest {
    @Test
    fun repliesReplaceOrMergeTheDataAFailedReplyShowsItsErrorAndAWriteWhileBusyIsDropped() = runBlocking {
        // Keeps the first call in flight until it is completed.
        val gate = CompletableDeferred<Unit>()
        val sent = mutableListOf<String>()
        val replies = mapOf("usage.summary.get" to """{"a":1,"b":2}""", "scheduled_tasks.list" to """{"b":3}""", "personal_assistant.run_now" to """{"ok":false,"error":"not_now"}""")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val hooks = ClientRepositoryTestHooks(BridgeStore(context, "rpc-${UUID.randomUUID()}.db"), Credentials("https://localhost:1", "t", "d", "7", "k", ByteArray(32), "Phone"), CoroutineScope(SupervisorJob() + Dispatchers.IO)) { method, _ ->
            synchronized(sent) { sent += method }
            if (method == "usage.summary.get") gate.await()
            // Methods missing from the table answer {}.
            JSONObject(replies[method] ?: "{}")
        }
        val repository = ClientRepository(context, hooks)
        // Waits until the repository has taken the hooks before any call is made.
        withTimeout(5_000) { hooks.initialized.await() }
        val rpc = RpcScreenState(repository, CoroutineScope(Dispatchers.IO))
        // Polls busy every 10 ms and fails after 5 s.
        suspend fun settle() = withTimeout(5_000) { while (rpc.busy) delay(10) }

        assertTrue(rpc.call("usage.summary.get"))
        // Returns false: a call while busy is dropped, as the last assert confirms.
        assertFalse(rpc.call("scheduled_tasks.upsert", obj("title" to "x")))
        gate.complete(Unit); settle()
        assertEquals(1, rpc.data.getInt("a"))
        rpc.call("scheduled_tasks.list", merge = true); settle()
        // Merging {"b":3} into {"a":1,"b":2} overwrites b and keeps a.
        assertEquals("""{"a":1,"b":3}""", rpc.data.toString())
        rpc.call("personal_assistant.run_now"); settle()
        assertEquals("not_now", rpc.error)
        // The failed reply left the data as it was.
        assertEquals(3, rpc.data.getInt("b"))
        rpc.call("scheduled_tasks.list"); settle()
        // Without merge, the reply replaces everything and drops a.
        assertEquals("""{"b":3}""", rpc.data.toString())
        assertEquals(null, rpc.error)
        assertFalse("scheduled_tasks.upsert" in sent)
    }
}
