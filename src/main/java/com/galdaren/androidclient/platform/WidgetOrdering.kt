/*
 * Merges a decoded push's widget into a mutable JSON state object and reports whether the state
 * changed. It drops pushes from retired epochs and stale pushes within the current epoch. When a
 * push arrives from a new epoch, it retires the previous one. It stores a copy of the widget with
 * its texts limited and an unread flag.
 */
package com.galdaren.androidclient.platform

import org.json.JSONArray
import org.json.JSONObject

object WidgetOrdering {
    /**
     * When this returns false, `state` is left unmodified; on success both the "widget" and
     * "widget_retired_epochs" keys are rewritten.
     */
    fun apply(state: JSONObject, push: DecodedPush, active: Boolean, now: Long): Boolean {
        val widget = push.widget ?: return false
        val existing = state.optJSONObject("widget")
        val retired = state.optJSONArray("widget_retired_epochs") ?: JSONArray()
        // Ignore pushes from retired epochs and stale pushes within the current epoch.
        for (index in 0 until retired.length()) if (retired.getString(index) == push.epoch) return false
        // Equal sequence is rejected but equal revision passes: with stored sequence 5 and
        // revision 3, a push with sequence 6 and revision 3 is applied, while sequence 6 and
        // revision 2 is dropped.
        if (existing != null && existing.optString("epoch") == push.epoch && (push.sequence <= existing.optLong("sequence") || widget.getLong("revision") < existing.optLong("revision"))) return false
        // The retired list is only appended to here, so it grows by one entry per epoch change.
        if (existing != null && existing.optString("epoch") != push.epoch) retired.put(existing.getString("epoch"))
        val items = widget.optJSONArray("items") ?: JSONArray()
        val normalized = ArrayList<JSONObject>()
        // Only the first four items are kept.
        for (index in 0 until minOf(4, items.length())) {
            val item = items.getJSONObject(index)
            val highlight = PushPayload.plainText(item.optString("highlight").takeIf { it != "null" } ?: "", 20)
            // Highlight and text share a budget of 50, so a 12-character highlight leaves 38 for
            // the text.
            normalized += JSONObject().put("highlight", highlight).put("text", PushPayload.plainText(item.optString("text"), 50 - highlight.length)).put("icon", item.optString("icon"))
        }
        // Unread is forced off while active; otherwise it stays set once any applied push had
        // creates_unread.
        val next = JSONObject(widget.toString()).put("epoch", push.epoch).put("sequence", push.sequence).put("updated_at", now).put("header", PushPayload.plainText(widget.optString("header"), 100)).put("text", PushPayload.plainText(widget.optString("text"), 200)).put("unread", !active && (widget.optBoolean("creates_unread") || existing?.optBoolean("unread") == true)).put("items", JSONArray(normalized))
        state.put("widget", next).put("widget_retired_epochs", retired)
        return true
    }
}
