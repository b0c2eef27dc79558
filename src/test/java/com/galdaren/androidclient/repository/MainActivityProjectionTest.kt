/*
 * Tests MainActivityProjection, which decides which assistant stream updates may drive the main
 * activity's display. Helpers build UUID-shaped ids from a number, and updates whose tool activity
 * origin, run and sequence vary while the message and attempt ids stay fixed. One test walks a
 * single projection through parking, origin registration, run binding, supersession and
 * cancellation. The other calls the static valid and action checks on well-formed and malformed
 * updates.
 */
package com.galdaren.androidclient.repository

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.google.protobuf.ByteString
import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamState
import galdaren.bridge.v2.GaldarenBridgeV2.AssistantStreamUpdate
import galdaren.bridge.v2.GaldarenBridgeV2.ToolActivitySnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityProjectionTest {
    /**
     * Pads n to twelve digits, e.g. id(5) ends in 000000000005; bytes encodes it with uuidBytes.
     */
    private fun id(n: Int) = "00000000-0000-4000-8000-%012d".format(n)
    private fun bytes(n: Int) = ByteString.copyFrom(BridgeCrypto.uuidBytes(id(n)))
    private fun tool(n: Int, key: String) = ToolActivitySnapshot.ActiveTool.newBuilder().setInvocationId(bytes(n)).setActionKey(key)
    /**
     * Allows at most 5 attempts, so retry(6) gives an over-limit retry.
     */
    private fun retry(attempt: Int) = ToolActivitySnapshot.ProviderRetry.newBuilder().setProvider("openai").setReason("overloaded")
        .setAttempt(attempt).setMaxAttempts(5).setLogicalRequestId("req").setNextRetryAtUnixMs(1)
    /**
     * By default the activity carries only a used-actions summary, so a plain update still has a
     * tool activity.
     */
    private fun update(origin: Int, run: Int, sequence: Long, state: AssistantStreamState = AssistantStreamState.ASSISTANT_STREAM_STATE_STREAMING,
                       activity: ToolActivitySnapshot.Builder.() -> Unit = { setUsedActionsSummary("Searched") }) =
        AssistantStreamUpdate.newBuilder().setMessageId(bytes(99)).setRunId(bytes(run)).setAttemptId(bytes(98))
            .setUpdateSequence(sequence).setDecisionSequence(1).setState(state)
            .setToolActivity(ToolActivitySnapshot.newBuilder().setOriginId(bytes(origin)).apply(activity)).build()

    @Test
    fun acceptTiesOneRunToOneLiveOrigin() {
        val projection = MainActivityProjection()
        // An update before its origin is parked and replayed once the origin registers.
        assertFalse(projection.accept(update(1, 10, 1)))
        projection.origin(id(1))
        // Registering the origin replays the parked update into snapshot.
        assertEquals(update(1, 10, 1), projection.snapshot)
        // The same sequence is refused a second time; sequence 2 on the same run is accepted.
        assertFalse(projection.accept(update(1, 10, 1)))
        assertTrue(projection.accept(update(1, 10, 2)))
        // Origin 1 is bound to run 10, so run 11 is refused.
        assertFalse(projection.accept(update(1, 11, 3)))
        projection.origin(id(2))
        // Run 10 already belongs to origin 1 and cannot move to origin 2; an update carrying a
        // session id is refused as well.
        assertFalse(projection.accept(update(2, 10, 1)))
        assertFalse(projection.accept(update(2, 12, 1).toBuilder().setSessionId(bytes(5)).build()))
        // A new origin supersedes the shown one and retires it with its run.
        assertTrue(projection.accept(update(2, 12, 1)))
        // Origin 1 was retired with its run, so even a higher sequence is refused.
        assertFalse(projection.accept(update(1, 10, 9)))
        // A cancel with an empty activity block is accepted and clears the snapshot; later updates
        // are refused and working is false.
        assertTrue(projection.accept(update(2, 12, 2, AssistantStreamState.ASSISTANT_STREAM_STATE_CANCELLED) {}))
        assertNull(projection.snapshot)
        assertFalse(projection.accept(update(2, 12, 3)))
        assertFalse(projection.working)
    }

    @Test
    fun validUpdatesCarryOnlyWellFormedToolActivity() {
        fun valid(update: AssistantStreamUpdate) = MainActivityProjection.valid(update)
        // Two distinct invocation ids, non-empty keys and attempt 2 of 5 make a valid update.
        assertTrue(valid(update(1, 2, 1) { addActiveTools(tool(3, "web_search")).addActiveTools(tool(4, "read")).setProviderRetry(retry(2)) }))
        // In order: no tool activity, visible text, the awaiting-final state, a key with capitals
        // and a hyphen, a duplicated invocation id, an empty action key, attempt 6 of 5, and a
        // cancel that still carries activity.
        val refused = listOf(
            update(1, 2, 1).toBuilder().clearToolActivity().build(),
            update(1, 2, 1).toBuilder().setAccumulatedVisibleText("hi").build(),
            update(1, 2, 1, AssistantStreamState.ASSISTANT_STREAM_STATE_AWAITING_FINAL),
            update(1, 2, 1) { setPresentationActionKey("Web-Search") },
            update(1, 2, 1) { addActiveTools(tool(3, "a")).addActiveTools(tool(3, "b")) },
            update(1, 2, 1) { addActiveTools(tool(3, "")) },
            update(1, 2, 1) { setProviderRetry(retry(6)) },
            update(1, 2, 1, AssistantStreamState.ASSISTANT_STREAM_STATE_CANCELLED),
        ).map(::valid)
        assertEquals(List(refused.size) { false }, refused)
        val activity = ToolActivitySnapshot.newBuilder().addActiveTools(tool(3, "web_search"))
        // One active tool yields its key; overflow or the generic presentation key yields null; a
        // presentation key of read wins. clone keeps each variant apart from the shared builder.
        assertEquals(listOf("web_search", null, null, "read"), listOf(
            activity, activity.clone().setOverflow(true), activity.clone().setPresentationActionKey("generic"),
            activity.clone().setPresentationActionKey("read")).map { MainActivityProjection.action(it.build()) })
    }
}
