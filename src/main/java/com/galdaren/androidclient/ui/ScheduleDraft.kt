/*
 * Holds a schedule form's fields as editable strings and converts them to and from JSON. `from`
 * reads a JSON object and fills any missing key with the constructor's default. `valid` checks
 * only the fields for the chosen kind. `payload` writes the common fields plus that kind's fields.
 * Call `payload` only once `valid` is true, because `interval.toInt()` throws on text that isn't a
 * number.
 */
package com.galdaren.androidclient.ui

import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

internal data class ScheduleDraft(
    val id: String? = null,
    val title: String = "",
    val prompt: String = "",
    val enabled: Boolean = true,
    val kind: String = "interval",
    val interval: String = "60",
    val time: String = "09:00",
    val weekdays: Set<Int> = setOf(2, 3, 4, 5, 6),
    val at: String = Instant.now().plusSeconds(3600).toString(),
    val includeHistory: Boolean = false
) {
    /**
     * A blank prompt fails every kind, and an unknown kind is invalid. For example, an interval of
     * "0" or "abc" fails, since `toIntOrNull` gives 0 or null and neither is in 1..10080.
     */
    val valid: Boolean get() = prompt.isNotBlank() && when (kind) {
        "interval" -> interval.toIntOrNull() in 1..10080
        "daily" -> validTime(time)
        "weekly" -> weekdays.isNotEmpty() && validTime(time)
        "once" -> runCatching { Instant.parse(at) }.isSuccess
        else -> false
    }

    fun payload() = obj("title" to title, "prompt" to prompt, "enabled" to enabled, "schedule_kind" to kind, "include_conversation_history" to includeHistory).also { result ->
        if (id != null) result.put("id", id)
        // An unrecognised kind adds no schedule fields.
        when (kind) {
            "interval" -> result.put("interval_minutes", interval.toInt())
            "daily" -> result.put("time_of_day", time)
            "weekly" -> {
                result.put("time_of_day", time)
                // Sorting keeps the output stable, so {6, 2} is written as [2, 6].
                result.put("weekdays", JSONArray(weekdays.sorted()))
            }
            "once" -> result.put("scheduled_at", at)
        }
    }

    companion object {
        /**
         * The pattern needs two-digit hours, so "9:00" fails while "09:00" passes.
         */
        fun validTime(value: String) = runCatching { LocalTime.parse(value, DateTimeFormatter.ofPattern("HH:mm")) }.isSuccess

        /**
         * An empty id becomes null, so `payload` leaves the id out. Repeated weekday entries
         * collapse into the set.
         */
        fun from(value: JSONObject) = ScheduleDraft(
            id = value.text("id").ifEmpty { null },
            title = value.text("title"),
            prompt = value.text("prompt"),
            enabled = value.optBoolean("enabled", true),
            kind = value.optString("schedule_kind", "interval"),
            interval = value.optInt("interval_minutes", 60).toString(),
            time = value.optString("time_of_day", "09:00"),
            weekdays = value.optJSONArray("weekdays")?.let { array -> (0 until array.length()).map { array.getInt(it) }.toSet() } ?: setOf(2, 3, 4, 5, 6),
            at = value.optString("scheduled_at", Instant.now().plusSeconds(3600).toString()),
            includeHistory = value.optBoolean("include_conversation_history")
        )
    }
}
