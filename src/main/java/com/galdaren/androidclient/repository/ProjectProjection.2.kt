package com.galdaren.androidclient.repository

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

/**
 * Returns null for missing, blank, the literal "null" or non-UUID values; valid IDs come back in
 * UUID's canonical lowercase form.
 */
fun JSONObject.projectId(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { value ->
        runCatching { UUID.fromString(value).toString() }.getOrNull()
    }

// Numeric dates are seconds since 2001-01-01 UTC; strings are ISO-8601 instants.
fun projectDate(value: Any?): Long? = when (value) {
    is Number -> ((value.toDouble() + 978_307_200.0) * 1000.0).toLong()
    is String -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    else -> null
}
