/*
 * Builds paged history requests for one session, merges a fetched page of messages into the
 * messages already held, collects attachment ids, and chooses which tool output text to show.
 */
package com.galdaren.androidclient.repository

import org.json.JSONArray
import org.json.JSONObject

object ProjectHistory {
    /**
     * Live text wins only when present, not truncated and tied to a different event than the
     * fetched copy; for example live "x" with events "e2" versus "e1" gives "x", while matching
     * events give the cached text.
     */
    fun visibleToolText(cached: String, live: String?, liveEvent: String?, fetchedEvent: String?, truncated: Boolean): String =
        if (live != null && !truncated && liveEvent != fetchedEvent) live else cached

    fun request(id: String, older: Boolean, newest: Boolean, olderCursor: String?, newerCursor: String?): JSONObject? {
        // An older-page request without a cursor has nowhere to start, so null means nothing to
        // send.
        if (older && olderCursor.isNullOrBlank()) return null
        val body = JSONObject()
            .put("version", 1)
            .put("session_id", id)
            .put("limit", 100)
        // Older pages page backward with "before"; a non-newest refresh pages forward with
        // "after"; a newest request sends no cursor.
        if (older) body.put("before", olderCursor) else if (!newest && !newerCursor.isNullOrBlank()) body.put("after", newerCursor)
        return body
    }

    fun merge(existing: JSONArray, incoming: JSONArray, older: Boolean, id: String): JSONArray {
        val retained = (0 until existing.length()).map(existing::getJSONObject)
        val loaded = (0 until incoming.length()).map(incoming::getJSONObject)
        // Every fetched item must belong to this session and carry a valid id, otherwise
        // IllegalArgumentException is thrown.
        require(loaded.all { projectId(it, "session_id") == id && projectId(it, "id") != null }) { "invalid_project_history_scope" }
        val replacements = loaded.associateBy { projectId(it, "id")!! }
        val retainedIds = retained.map { projectId(it, "id")!! }.toSet()
        val refreshed = retained.map { replacements[projectId(it, "id")!!] ?: it }
        val added = loaded.filter { projectId(it, "id")!! !in retainedIds }
        // Known items are replaced in place by fetched copies and new ones are prepended for older
        // pages or appended otherwise; existing [A,B] with fetched [B',C] gives [A,B',C], or
        // [C,A,B'] when older.
        return JSONArray((if (older) added + refreshed else refreshed + added).distinctBy { projectId(it, "id") })
    }

    fun attachmentIds(messages: JSONArray): Set<String> = buildSet {
        repeat(messages.length()) { index ->
            messages.getJSONObject(index).optJSONArray("attachments")?.let { attachments ->
                repeat(attachments.length()) { projectId(attachments.getJSONObject(it), "id")?.let { attachmentId -> add(attachmentId) } }
            }
        }
    }
}
