/*
 * Keeps an editable, observable map of account fields, seeded from defaults and then source, and
 * turns chosen fields back into JSON.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONObject

class AccountDraft(source: JSONObject, defaults: JSONObject = JSONObject()) {
    val fields = mutableStateMapOf<String, Any?>()
    /**
     * Source values override defaults for the same key.
     */
    init { defaults.keys().forEach { fields[it] = defaults.get(it) }; source.keys().forEach { fields[it] = source.get(it) } }
    fun text(key: String): String = fields[key]?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
    fun bool(key: String): Boolean = fields[key] == true
    fun payload(keys: List<String>, secrets: List<String> = emptyList()): JSONObject = JSONObject().also { json ->
        keys.forEach { key -> fields[key]?.let { json.put(key, it) } }
        // Secrets are sent only when non-blank.
        secrets.forEach { key -> text(key).takeIf { it.isNotBlank() }?.let { json.put(key, it) } }
        text("id").takeIf { it.isNotEmpty() }?.let { json.put("id", it) }
    }
    /**
     * Sets keys to "", which payload still sends.
     */
    fun clear(vararg keys: String) { keys.forEach { fields[it] = "" } }
}
