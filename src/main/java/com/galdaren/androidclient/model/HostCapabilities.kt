/*
 * Turns a host's permissions JSON into the set of capability ids the client may show.
 */
package com.galdaren.androidclient.model

import org.json.JSONObject

object HostCapabilities {

    private val legacyVisible = setOf("terminal", "notes", "messages", "browser")

    fun fromPermissions(permissions: JSONObject): Set<String> {
        // A missing or null metadata_version marks a legacy host, which gets the fixed four-entry
        // set.
        if (!permissions.has("metadata_version") || permissions.isNull("metadata_version")) {
            return legacyVisible
        }
        // A versioned host with no capability_groups array gets an empty set.
        val groups = permissions.optJSONArray("capability_groups") ?: return emptySet()
        return buildSet {
            for (i in 0 until groups.length()) {
                // Skips non-object entries and blank or missing ids, so
                // [{"id":"notes"},{"id":""},5] gives {"notes"}.
                groups.optJSONObject(i)?.optString("id")?.takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

}
