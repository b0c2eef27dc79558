// Stand-in desktop host methods of the feature screens (personal assistant, scheduled tasks, usage);
// test sources only. They read and write the data file's "personal_assistant", "scheduled_tasks",
// "scheduled_task_runs" and "usage_summary"; HostDesktop registers them with its handlers.
package com.galdaren.standin

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun HostDesktop.featureScreenMethods(): Map<String, (JSONObject) -> JSONObject> {
    fun copy(value: Any) = JSONObject(value.toString())
    fun tasks() = data.getJSONArray("scheduled_tasks")
    fun list() = JSONObject().put("tasks", JSONArray(tasks().toString()))
    return mapOf(
        "personal_assistant.get" to { _ -> copy(data.getJSONObject("personal_assistant")) },
        // A run is recorded (newest first) and the reply is the whole status with the run's message.
        "personal_assistant.run_now" to { _ ->
            val assistant = data.getJSONObject("personal_assistant"); val runs = assistant.getJSONArray("runs"); val now = Instant.now().toString()
            val summary = "Run ${runs.length() + 1} at $now"
            assistant.put("runs", JSONArray(listOf(JSONObject().put("status", "completed").put("started_at", now).put("summary", summary)) + runs.objects()))
            copy(assistant).put("ok", true).put("action_result", JSONObject().put("message", summary))
        },
        "scheduled_tasks.list" to { _ -> list() },
        // A task with a known id is replaced, any other is added with a new id.
        "scheduled_tasks.upsert" to { p ->
            val task = copy(p).apply { remove("version"); if (optString("id").isEmpty()) put("id", UUID.randomUUID().toString()) }
            val index = tasks().objects().indexOfFirst { it.getString("id") == task.getString("id") }
            if (index >= 0) tasks().put(index, task) else tasks().put(task)
            JSONObject().put("ok", true).put("task", task)
        },
        "scheduled_tasks.delete" to { p ->
            if (!p.optBoolean("confirmed")) JSONObject().put("ok", false).put("error", "confirmation_required") else {
                tasks().objects().indexOfFirst { it.getString("id") == p.getString("id") }.takeIf { it >= 0 }?.let { tasks().remove(it) }
                list().put("ok", true)
            }
        },
        // Without task_id: all runs, with the tasks for their titles.
        "scheduled_task_runs.list" to { p ->
            val runs = data.getJSONArray("scheduled_task_runs").objects().filter { !p.has("task_id") || it.optString("task_id") == p.getString("task_id") }
            list().put("runs", JSONArray(runs.map(::copy)))
        },
        // A forced refresh stamps the refreshed parts with the current time.
        "usage.summary.get" to { p ->
            val usage = data.getJSONObject("usage_summary"); val now = Instant.now().toString()
            if (p.optBoolean("refresh_subscription")) usage.optJSONObject("subscription_usage")?.put("updated_at", now)
            if (p.optBoolean("refresh_managed")) usage.optJSONObject("managed_ai_usage")?.put("valid_until", now)
            if (p.optBoolean("refresh_subscription") || p.optBoolean("refresh_managed")) usage.put("updated_at", now)
            copy(usage)
        },
    )
}
