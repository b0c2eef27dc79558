/*
 * Null-tolerant org.json helpers, so screens never handle JSONException or nulls. Absent keys,
 * null inputs and values of the wrong type read as empty text, empty objects, empty lists or 0.
 * The receiver forms get their own JVM names so they do not clash with the top-level functions of
 * the same JVM signature.
 */
package com.galdaren.androidclient.ui

import org.json.JSONObject

/** Builds a request body; null values are sent as JSON null, lists and maps as JSON arrays and objects. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (key, value) -> put(key, JSONObject.wrap(value)) } }

/** A missing or null value reads as empty text; numbers and booleans read as their text. */
fun text(json: JSONObject?, key: String): String = if (json == null || json.isNull(key)) "" else json.optString(key)
@JvmName("textOf") fun JSONObject.text(key: String): String = text(this, key)

/** A missing nested object reads as an empty one. */
fun child(json: JSONObject?, key: String): JSONObject = json?.optJSONObject(key) ?: JSONObject()
@JvmName("childOf") fun JSONObject.child(key: String): JSONObject = child(this, key)

/** The objects of an array, skipping entries that are not objects. */
fun objects(json: JSONObject?, key: String): List<JSONObject> = json?.optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()
@JvmName("objectsOf") fun JSONObject.objects(key: String): List<JSONObject> = objects(this, key)

/**
 * Non-string entries are read as their text, so a number reads as its digits.
 */
fun strings(json: JSONObject?, key: String): List<String> = json?.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()
@JvmName("stringsOf") fun JSONObject.strings(key: String): List<String> = strings(this, key)

/**
 * Gives 0 for a null object, a missing key or a value that cannot be read as a number.
 */
fun int(json: JSONObject?, key: String): Int = json?.optInt(key) ?: 0

/** Trimmed text, or null when nothing is left. */
fun clean(value: String): String? = value.trim().ifEmpty { null }
