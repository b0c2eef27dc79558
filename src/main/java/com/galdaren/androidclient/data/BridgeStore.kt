/*
 * Persists a bridge client's state in SQLite: an inbound event stream tracked by an epoch and a
 * contiguous watermark, an outgoing event queue, RPC records, attachment transfers and key/value
 * preferences. Every public method is synchronized on the store, and multi-step writes run inside
 * one transaction that rolls back on any exception. cursor() or resetBoundary() must create the
 * cursor row before commitEvent or commitTombstone, because commits reject a missing or different
 * epoch. An inbound event with a payload also marks the outgoing row with the same id as
 * delivered.
 */
package com.galdaren.androidclient.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import galdaren.bridge.v2.GaldarenBridgeV2.AttachmentManifest
import galdaren.bridge.v2.GaldarenBridgeV2.BridgeEvent
import galdaren.bridge.v2.GaldarenBridgeV2.ErrorCode
import galdaren.bridge.v2.GaldarenBridgeV2.EventKind
import galdaren.bridge.v2.GaldarenBridgeV2.RPCRequest
import galdaren.bridge.v2.GaldarenBridgeV2.RPCResponse
import galdaren.bridge.v2.GaldarenBridgeV2.RPCState

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.net.RpcPolicy
import com.google.protobuf.ByteString

import java.util.UUID

import org.json.JSONObject

class BridgeStore(context: Context, name: String = "galdaren-bridge-v2.db") :
    SQLiteOpenHelper(context, name, null, 1) {
    /**
     * Runs on every connection before onCreate; synchronous=FULL makes SQLite sync fully on each
     * commit.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        db.execSQL("PRAGMA synchronous=FULL")
    }
    override fun onCreate(db: SQLiteDatabase) {
        // The CHECK on singleton keeps the cursor table to at most one row.
        db.execSQL("CREATE TABLE cursor (singleton INTEGER PRIMARY KEY CHECK(singleton=1), epoch TEXT NOT NULL, contiguous INTEGER NOT NULL)")
        // Within one epoch, each sequence holds one row and each id sits at only one sequence;
        // tombstone rows store a null payload.
        db.execSQL("CREATE TABLE inbound (epoch TEXT NOT NULL, sequence INTEGER NOT NULL, id TEXT NOT NULL, payload BLOB, tombstone INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(epoch,sequence), UNIQUE(epoch,id))")
        db.execSQL("CREATE TABLE outgoing (id TEXT PRIMARY KEY, type INTEGER NOT NULL, payload BLOB NOT NULL, deadline INTEGER NOT NULL, state TEXT NOT NULL, session_id TEXT)")
        // pendingRpcs, completeRpc and purgeProject treat states 0, 1 and 2 as open, while
        // isRpcCancelled looks only at state 4.
        db.execSQL("CREATE TABLE rpc (id TEXT PRIMARY KEY, request BLOB NOT NULL, deadline INTEGER NOT NULL, response BLOB, state INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE transfer (id TEXT PRIMARY KEY, sending INTEGER NOT NULL, manifest BLOB NOT NULL, path TEXT NOT NULL, bitmap BLOB NOT NULL, revision INTEGER NOT NULL, remote_revision INTEGER NOT NULL DEFAULT 0, state TEXT NOT NULL)")
        db.execSQL("CREATE TABLE preferences (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
    }
    /**
     * Only schema version 1 exists, so any version change throws instead of migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("unsupported_database_version")
    /**
     * The transaction commits only if the block returns; a thrown exception, including a failed
     * require, rolls back every write made in it.
     */
    private fun <T> transaction(block: SQLiteDatabase.() -> T): T =
        writableDatabase.run { beginTransaction(); try { block().also { setTransactionSuccessful() } } finally { endTransaction() } }
    /**
     * The first call creates a random epoch with watermark 0. The returned list holds stored
     * sequences above the watermark, capped at 6400; for example, watermark 3 with rows 1, 2, 3, 5
     * and 7 yields [5, 7].
     */
    @Synchronized fun cursor(): CursorState = transaction {
        val current = rawQuery("SELECT epoch,contiguous FROM cursor WHERE singleton=1", null).use {
            if (it.moveToFirst()) it.getString(0) to it.getLong(1) else UUID.randomUUID().toString().also { epoch -> execSQL("INSERT INTO cursor VALUES(1,?,0)", arrayOf(epoch)) } to 0L
        }
        val gaps = mutableListOf<Long>()
        rawQuery("SELECT sequence FROM inbound WHERE epoch=? AND sequence>? ORDER BY sequence LIMIT 6400", arrayOf(current.first, current.second.toString())).use {
            while (it.moveToNext()) gaps += it.getLong(0)
        }
        CursorState(current.first, current.second, gaps)
    }
    /**
     * Throws if the epoch is not a UUID or the watermark is negative, then replaces the cursor
     * row; inbound rows of other epochs stay in place.
     */
    @Synchronized fun resetBoundary(epoch: String, watermark: Long) = transaction {
        require(watermark >= 0); UUID.fromString(epoch); execSQL("INSERT OR REPLACE INTO cursor VALUES(1,?,?)", arrayOf<Any>(epoch, watermark))
    }
    @Synchronized fun commitEvent(epoch: String, sequence: Long, event: BridgeEvent): Boolean =
        commit(epoch, sequence, BridgeCrypto.uuid(event.eventId.toByteArray()), event.toByteArray(), false)
    @Synchronized fun commitTombstone(epoch: String, sequence: Long, id: String): Boolean =
        commit(epoch, sequence, id, null, true)
    /**
     * Returns true when a new row is stored and false for an exact repeat. It throws if the epoch
     * differs from the cursor, or if the stored row at this sequence has a different id, tombstone
     * flag or payload.
     */
    private fun commit(epoch: String, sequence: Long, id: String, payload: ByteArray?, tombstone: Boolean): Boolean = transaction {
        require(sequence > 0)
        rawQuery("SELECT epoch FROM cursor WHERE singleton=1", null).use { require(it.moveToFirst() && it.getString(0) == epoch) { "stream_epoch_mismatch" } }
        val duplicate = rawQuery("SELECT id,payload,tombstone FROM inbound WHERE epoch=? AND sequence=?", arrayOf(epoch, sequence.toString())).use {
            if (!it.moveToFirst()) false else {
                require(it.getString(0) == id && it.getInt(2) == if (tombstone) 1 else 0) { "sequence_identity_mismatch" }
                val old = if (it.isNull(1)) null else it.getBlob(1)
                // Payloads count as equal only when both are null or both hold identical bytes.
                require((old == null && payload == null) || (old != null && payload != null && old.contentEquals(payload))) { "immutable_event_changed" }
                true
            }
        }
        // A later revision of a stored event comes under the same id at a new sequence and takes
        // the earlier one's place.
        if (!duplicate) insertWithOnConflict("inbound", null, ContentValues().apply { put("epoch", epoch); put("sequence", sequence); put("id", id); put("payload", payload); put("tombstone", if (tombstone) 1 else 0) }, SQLiteDatabase.CONFLICT_REPLACE)
        var contiguous = rawQuery("SELECT contiguous FROM cursor WHERE singleton=1", null).use { it.moveToFirst(); it.getLong(0) }
        // Advance the watermark over the gap-free run of stored sequences
        rawQuery("SELECT sequence FROM inbound WHERE epoch=? AND sequence>? ORDER BY sequence", arrayOf(epoch, contiguous.toString())).use {
            // The scan stops at the first missing number; for example, watermark 3 with stored 4,
            // 5 and 7 ends at 5.
            while (it.moveToNext() && it.getLong(0) == contiguous + 1) contiguous++
        }
        execSQL("UPDATE cursor SET contiguous=? WHERE singleton=1", arrayOf(contiguous))
        // Tombstones carry no payload and never mark an outgoing row delivered.
        if (payload != null) execSQL("UPDATE outgoing SET state='delivered' WHERE id=?", arrayOf(id))
        !duplicate
    }
    /**
     * Epochs are ordered by the lowest rowid stored for each epoch, so the epoch seen first comes
     * first, then events follow in sequence order. Tombstones are skipped.
     */
    @Synchronized fun history(): List<BridgeEvent> = readableDatabase.rawQuery("SELECT payload FROM inbound WHERE payload IS NOT NULL ORDER BY (SELECT MIN(i.rowid) FROM inbound i WHERE i.epoch=inbound.epoch), sequence", null).use { cursor ->
        buildList { while (cursor.moveToNext()) add(BridgeEvent.parseFrom(cursor.getBlob(0))) }
    }
    /**
     * Uses the same order as history() but parses every payload and keeps only widget updates,
     * each paired with its epoch and sequence.
     */
    @Synchronized fun widgetEvents(): List<Triple<String,Long,BridgeEvent>> =
        readableDatabase.rawQuery("SELECT epoch,sequence,payload FROM inbound WHERE payload IS NOT NULL ORDER BY (SELECT MIN(i.rowid) FROM inbound i WHERE i.epoch=inbound.epoch), sequence", null).use { cursor ->
            buildList { while (cursor.moveToNext()) BridgeEvent.parseFrom(cursor.getBlob(2)).takeIf { it.kind == EventKind.EVENT_KIND_WIDGET_UPDATE }?.let { add(Triple(cursor.getString(0), cursor.getLong(1), it)) } }
        }
    /**
     * The serialized event must be at most 458,752 bytes (448 KiB). A repeated event id makes
     * insertOrThrow throw. The result is the new rowid.
     */
    @Synchronized fun enqueue(event: BridgeEvent, session: String?): Long = transaction {
        require(event.serializedSize <= 448 * 1024)
        insertOrThrow("outgoing", null, ContentValues().apply { put("id", BridgeCrypto.uuid(event.eventId.toByteArray())); put("type", event.kindValue); put("payload", event.toByteArray()); put("deadline", event.expiresAtUnixMs); put("state", "pending"); put("session_id", session) })
    }
    /**
     * Rows come back in insertion order.
     */
    @Synchronized fun outgoing(): List<Outgoing> =
        readableDatabase.rawQuery("SELECT id,type,payload,deadline,state,session_id FROM outgoing ORDER BY rowid", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(Outgoing(cursor.getString(0), cursor.getInt(1), cursor.getBlob(2), cursor.getLong(3), cursor.getString(4), if (cursor.isNull(5)) null else cursor.getString(5)))
            }
        }
    /**
     * 'delivered' is final, and 'accepted' can move only to 'delivered'. For example, an accepted
     * row marked 'sent' stays accepted. An unknown id changes nothing.
     */
    @Synchronized fun markOutgoing(id: String, state: String) = writableDatabase.execSQL("UPDATE outgoing SET state=? WHERE id=? AND state!='delivered' AND (state!='accepted' OR ?='delivered')", arrayOf(state, id, state))
    @Synchronized fun saveRpc(request: RPCRequest) {
        // The payload is parsed as JSON first, so a non-JSON payload throws here.
        require(!RpcPolicy.ephemeral(request.method, JSONObject(request.payload.toStringUtf8()))) { "secret_rpc_must_not_persist" }
        // The state column takes its default of 0, and a repeated rpc id throws.
        writableDatabase.insertOrThrow("rpc", null, ContentValues().apply { put("id", BridgeCrypto.uuid(request.rpcId.toByteArray())); put("request", request.toByteArray()); put("deadline", request.deadlineUnixMs) })
    }
    /**
     * Only open RPCs whose deadline is strictly later than now are returned.
     */
    @Synchronized fun pendingRpcs(now: Long): List<RPCRequest> = readableDatabase.rawQuery("SELECT request FROM rpc WHERE state IN (0,1,2) AND deadline>?", arrayOf(now.toString())).use {
        buildList { while (it.moveToNext()) add(RPCRequest.parseFrom(it.getBlob(0))) }
    }
    /**
     * Only an open row is updated, so the first terminal response is kept and later ones are
     * ignored.
     */
    @Synchronized fun completeRpc(response: RPCResponse) {
        writableDatabase.update("rpc", ContentValues().apply { put("response", response.toByteArray()); put("state", response.stateValue) }, "id=? AND state IN (0,1,2)", arrayOf(BridgeCrypto.uuid(response.rpcId.toByteArray())))
    }
    /**
     * Goes through completeRpc, so it has no effect on an RPC that already has a terminal
     * response.
     */
    @Synchronized fun cancelRpc(id: String) = completeRpc(RPCResponse.newBuilder().setRpcId(ByteString.copyFrom(BridgeCrypto.uuidBytes(id))).setState(RPCState.RPC_STATE_FAILED).setErrorCode(ErrorCode.ERROR_CODE_RPC_CANCELLED).build())
    /**
     * Needs both a stored state of 4 and a response whose error code is the cancellation code.
     */
    @Synchronized fun isRpcCancelled(id: String): Boolean = readableDatabase.rawQuery("SELECT response FROM rpc WHERE id=? AND state=4", arrayOf(id)).use { it.moveToFirst() && !it.isNull(0) && RPCResponse.parseFrom(it.getBlob(0)).errorCode == ErrorCode.ERROR_CODE_RPC_CANCELLED }
    @Synchronized fun preference(key: String): String? = readableDatabase.rawQuery("SELECT value FROM preferences WHERE key=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }
    /**
     * Replaces any existing value stored under the key.
     */
    @Synchronized fun preference(key: String, value: String) = writableDatabase.execSQL("INSERT OR REPLACE INTO preferences VALUES(?,?)", arrayOf(key, value))
    /**
     * Enforces two quotas: fewer than 10,000 rows, and a total plaintext size of at most
     * 536,870,912 bytes (512 MiB). For example, 500 MiB already used plus a 20 MiB file gives 520
     * MiB and is rejected. Returns the new rowid.
     */
    @Synchronized fun addTransfer(row: TransferRow): Long = transaction {
        require(rawQuery("SELECT COUNT(*) FROM transfer", null).use { it.moveToFirst(); it.getInt(0) } < 10_000) { "attachment_quota_exceeded" }
        // The used total is summed from every stored manifest, including transfers still in
        // progress.
        val used = buildList { rawQuery("SELECT manifest FROM transfer", null).use { while (it.moveToNext()) add(AttachmentManifest.parseFrom(it.getBlob(0)).plaintextSize) } }.sum()
        require(used + row.manifest.plaintextSize <= 512L * 1024 * 1024) { "attachment_quota_exceeded" }; insertOrThrow("transfer", null, ContentValues().apply { put("id", row.id); put("sending", if (row.sending) 1 else 0); put("manifest", row.manifest.toByteArray()); put("path", row.path); put("bitmap", row.bitmap); put("revision", row.revision); put("remote_revision", row.remoteRevision); put("state", row.state) })
    }
    /**
     * No ORDER BY is given, so the row order is not fixed.
     */
    @Synchronized fun transfers(): List<TransferRow> = readableDatabase.rawQuery("SELECT id,sending,manifest,path,bitmap,revision,remote_revision,state FROM transfer", null).use { cursor ->
        buildList { while (cursor.moveToNext()) add(TransferRow(cursor.getString(0), cursor.getInt(1)==1, AttachmentManifest.parseFrom(cursor.getBlob(2)), cursor.getString(3), cursor.getBlob(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7))) }
    }
    /**
     * Loads and parses every row, then picks the first one with a matching id.
     */
    @Synchronized fun transfer(id: String): TransferRow? = transfers().firstOrNull { it.id == id }
    /**
     * Only bitmap, revision, remote_revision and state change; id, direction, manifest and path
     * keep the values set when the row was added.
     */
    @Synchronized fun updateTransfer(row: TransferRow) { writableDatabase.update("transfer", ContentValues().apply { put("bitmap", row.bitmap); put("revision", row.revision); put("remote_revision", row.remoteRevision); put("state", row.state) }, "id=?", arrayOf(row.id)) }
    @Synchronized fun deleteTransfer(id: String) { writableDatabase.delete("transfer", "id=?", arrayOf(id)) }
    /**
     * In one transaction, deletes the session's outgoing rows, its open project RPCs and the
     * listed transfers. It returns the paths of the transfers that existed and touches only the
     * database.
     */
    @Synchronized fun purgeProject(sessionId: String, transferIds: Set<String>): List<String> = transaction {
        delete("outgoing", "session_id=?", arrayOf(sessionId)); val rpcIds = mutableListOf<String>()
        rawQuery("SELECT id,request FROM rpc WHERE state IN (0,1,2)", null).use { cursor ->
            while (cursor.moveToNext()) {
                val request = RPCRequest.parseFrom(cursor.getBlob(1)); if (!request.method.startsWith("projects.")) continue
                // The session_id match ignores case, and a payload that fails to parse is kept
                // rather than deleted.
                if (runCatching { JSONObject(request.payload.toStringUtf8()).optString("session_id").equals(sessionId, ignoreCase = true) }.getOrDefault(false)) rpcIds += cursor.getString(0)
            }
        }
        rpcIds.forEach { delete("rpc", "id=?", arrayOf(it)) }; val paths = mutableListOf<String>()
        transferIds.forEach { id ->
            rawQuery("SELECT path FROM transfer WHERE id=?", arrayOf(id)).use { cursor -> if (cursor.moveToFirst()) paths += cursor.getString(0) }
            delete("transfer", "id=?", arrayOf(id))
        }
        paths
    }
    /**
     * After clearing, the next cursor() call creates a fresh epoch with watermark 0.
     */
    @Synchronized fun clearAll() = transaction { listOf("inbound","outgoing","rpc","cursor","transfer","preferences").forEach { delete(it, null, null) } }
}
