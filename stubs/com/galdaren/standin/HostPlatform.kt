// Stand-in desktop host methods of location sharing and health sync (test sources only): user_location.get/update
// keep the data file's "user_location" record; health.sync appends each upload it receives to "health_syncs".
package com.galdaren.standin

import org.json.JSONArray
import org.json.JSONObject

fun platformMethods(desktop: HostDesktop): Map<String, (JSONObject) -> JSONObject> {
    fun location() = desktop.data.getJSONObject("user_location")
    return mapOf(
        "user_location.get" to { _ -> JSONObject(location().toString()) },
        // A shared location names a place in 1 to 300 characters; anything else is not accepted.
        "user_location.update" to { p ->
            val text = p.optString("location")
            if (p.optBoolean("shared") && (text.isBlank() || text.length > 300)) JSONObject().put("ok", false)
            else JSONObject(location().put("shared", p.optBoolean("shared")).put("location", text).put("source", p.optString("source"))
                .put("updated_at", p.optString("updated_at")).toString()).put("ok", true)
        },
        "health.sync" to { p ->
            (desktop.data.optJSONArray("health_syncs") ?: JSONArray().also { desktop.data.put("health_syncs", it) }).put(p)
            JSONObject().put("ok", true)
        },
    )
}
