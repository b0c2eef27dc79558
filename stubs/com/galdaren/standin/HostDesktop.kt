// Stand-in for the desktop assistant host (and the relay's records), which can't be had here; test
// sources only. All host data lives in one JSON file: stubs/host-data.json is the checked-in seed,
// and the running program works on a copy of it (its projects, the generic RPC store "rpc", the
// relay's "devices" and the host's event "stream"). RPC methods are answered by the `handlers` map.
package com.galdaren.standin

import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HostDesktop(private val file: File, private val seed: File) {
    lateinit var data: JSONObject
        private set

    init { reload() }

    @Synchronized fun reload() {
        if (!file.exists()) { file.absoluteFile.parentFile.mkdirs(); seed.copyTo(file) }
        data = JSONObject(file.readText())
    }

    @Synchronized fun save() = file.writeText(data.toString(2))

    @Synchronized fun <T> edit(block: (JSONObject) -> T): T = block(data).also { save() }

    val desktopId: String get() = data.getString("desktop_id")

    @Synchronized fun section(name: String, key: String, empty: () -> Any): Any =
        (data.optJSONObject(name) ?: JSONObject().also { data.put(name, it) }).let { it.opt(key) ?: empty().also { value -> it.put(key, value) } }

    fun devices() = section("relay", "devices") { JSONArray() } as JSONArray
    fun epoch() = section("stream", "epoch") { UUID.randomUUID().toString() } as String
    fun events() = (section("stream", "events") { JSONArray() } as JSONArray).objects()

    /** Appends one event (or a later revision of one) to the host's stream and returns its sequence. */
    @Synchronized fun append(id: String, kind: Int, createdAt: Long, expiresAt: Long, content: JSONObject, revision: Int = 0): Long {
        val sequence = (events().lastOrNull()?.getLong("sequence") ?: 0L) + 1
        (section("stream", "events") { JSONArray() } as JSONArray).put(JSONObject().put("sequence", sequence).put("id", id).put("kind", kind)
            .put("revision", revision).put("created", createdAt).put("expires", expiresAt).put("content", content.toString()))
        save()
        return sequence
    }

    /** The host's answer to a message: computed from its words, with follow-up suggestions. */
    fun answer(text: String): Pair<String, List<String>> {
        val words = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*").findAll(text).map { it.value }.toList()
        if (words.isEmpty()) return "(${text.length} characters, no words)" to emptyList()
        val longest = words.maxBy { it.length }
        return "${words.size} words, ${text.length} characters; backwards: ${words.reversed().joinToString(" ")}" to
            listOf("Tell me more about $longest", "Repeat \"${words.first()}\"")
    }

    /** Takes a project's reply to a message: by default stored at once; StandInHost streams it first. */
    var replies: (sessionId: String, text: String, after: Long) -> Unit = { session, text, after -> projectReply(session, UUID.randomUUID().toString(), answer(text).first, after) }

    /** Stores a project's reply, dated after its message ([after]). */
    @Synchronized fun projectReply(sessionId: String, id: String, text: String, after: Long) {
        projects().objects().firstOrNull { it.getString("id") == sessionId }?.getJSONArray("messages")?.put(message(sessionId, "assistant", text, maxOf(after + 1, System.currentTimeMillis()), id))
        save()
    }

    /** A file the host got whole from the app, by transfer id, as a message lists it ({id, name, mime}); StandInHost looks it up in HostFiles. */
    var received: (String) -> JSONObject? = { null }

    private val ok get() = JSONObject().put("ok", true)
    private fun projects() = data.getJSONArray("projects")
    private fun project(p: JSONObject) = projects().objects().firstOrNull { it.getString("id").equals(p.getString("session_id"), true) }
        ?: throw IllegalArgumentException("unknown_session")
    private fun message(sessionId: String, role: String, text: String, at: Long, id: String = UUID.randomUUID().toString()) =
        JSONObject().put("id", id).put("session_id", sessionId).put("role", role).put("text", text).put("createdAt", Instant.ofEpochMilli(at).toString())
    // A project's assignments in an active state, under the main session discovery names.
    private fun activeAssignments(s: JSONObject) = s.optJSONArray("assignments")?.objects().orEmpty().filter { it.optString("state") in setOf("admitted", "running", "waitingForInput") }
        .map { JSONObject(it.toString()).put("project_id", s.getString("id")).put("main_session_id", data.getJSONObject("rpc").getJSONObject("projects.capabilities.get").opt("main_session_id")) }

    /** Method name to handler; a handler's JSON is the RPC's result, a thrown error fails the RPC. */
    val handlers: MutableMap<String, (JSONObject) -> JSONObject> = mutableMapOf(
        "projects.list" to { p ->
            val sessions = projects().objects().filter { p.optBoolean("include_archived") || !it.has("archivedAt") }
            JSONObject().put("version", 1).put("sessions", JSONArray(sessions.map { s ->
                JSONObject().put("id", s.getString("id")).put("title", s.getString("title")).put("archivedAt", s.opt("archivedAt"))
            })).put("assignment_activity_version", 1).put("active_assignments", JSONArray(sessions.flatMap(::activeAssignments)))
        },
        "projects.create" to { p ->
            val id = UUID.randomUUID().toString()
            projects().put(JSONObject().put("id", id).put("title", p.getString("title")).put("status", "idle").put("messages", JSONArray()))
            ok.put("session_id", id)
        },
        "projects.rename" to { p -> project(p).put("title", p.getString("title")); ok },
        "projects.archive" to { p -> project(p).put("archivedAt", Instant.now().toString()); ok },
        "projects.restore" to { p -> project(p).remove("archivedAt"); ok },
        "projects.delete" to { p -> projects().remove(projects().objects().indexOf(project(p))); ok },
        "projects.state" to { p ->
            val s = project(p)
            JSONObject().put("version", 1).put("assignment_activity_version", 1).put("active_assignments", JSONArray(activeAssignments(s)))
                .put("state", JSONObject().put("session_id", s.getString("id")).put("status", s.optString("status", "idle")).put("run_id", s.opt("run_id")))
        },
        "projects.history" to { p ->
            val all = project(p).getJSONArray("messages").objects()
            val limit = p.optInt("limit", 100).coerceIn(1, 500)
            val before = all.indexOfFirst { it.getString("id") == p.optString("before") }
            val after = all.indexOfFirst { it.getString("id") == p.optString("after") }
            val page = when {
                before >= 0 -> all.subList(maxOf(0, before - limit), before)
                after >= 0 -> all.subList(after + 1, minOf(all.size, after + 1 + limit))
                else -> all.takeLast(limit)
            }
            // A cursor is left out (not null) when there is none.
            JSONObject().put("version", 1).put("messages", JSONArray(page))
                .put("older_cursor", page.firstOrNull()?.takeIf { all.indexOf(it) > 0 }?.getString("id"))
                .put("newer_cursor", page.lastOrNull()?.getString("id") ?: p.opt("after"))
        },
        "projects.send" to { p ->
            val s = project(p); val messages = s.getJSONArray("messages")
            if (messages.objects().none { it.getString("id").equals(p.getString("message_id"), true) }) {
                // createdAt is seconds since 2001-01-01 UTC.
                val at = ((p.optDouble("createdAt", 0.0) + 978_307_200.0) * 1000).toLong()
                val files = p.optJSONArray("attachment_ids")?.let { ids -> (0 until ids.length()).mapNotNull { received(ids.getString(it)) } }.orEmpty()
                messages.put(message(s.getString("id"), "user", p.getString("text"), at, p.getString("message_id")).put("attachments", JSONArray(files)))
                replies(s.getString("id"), p.getString("text"), at)
            }
            ok
        },
        "approvals.respond" to { p ->
            val approval = data.getJSONArray("approvals").objects().first { it.getString("id") == p.getString("approval_id") }
            approval.put("resolved", true).put("decision", p.get("decision"))
            // The chat event asking for it is revised so the app reads it resolved.
            events().lastOrNull { JSONObject(it.getString("content")).optJSONObject("approval")?.optString("id") == approval.getString("id") }?.let { event ->
                val content = JSONObject(event.getString("content")).apply { getJSONObject("approval").put("resolved", true).put("decision", p.get("decision")) }
                append(event.getString("id"), event.getInt("kind"), event.getLong("created"), event.getLong("expires"), content, event.getInt("revision") + 1)
            }
            ok
        },
    )
    init { handlers += platformMethods(this) }

    init { handlers += MacSettingsHost(this).handlers }
    init { handlers += AiAccountsHost(this).handlers }
    init { handlers += IntegrationsHost(this, handlers).handlers }
    init { handlers += McpHost(this).handlers }
    init { handlers += featureScreenMethods() }
    init { handlers += workspaceMethods(this) }

    /** Answers an RPC from `handlers`, else from the stored "rpc" values; null when unknown. */
    @Synchronized fun rpc(method: String, payload: JSONObject): JSONObject? =
        (handlers[method]?.invoke(payload) ?: generic(method, payload))?.also { save() }

    // Reads return the value stored under the method's name; "<x>.update|set|save" merges the
    // payload into the value read by "<x>.get".
    private fun generic(method: String, payload: JSONObject): JSONObject? {
        val store = data.getJSONObject("rpc")
        store.optJSONObject(method)?.let { return JSONObject(it.toString()) }
        if (method.substringAfterLast('.') !in setOf("update", "set", "save")) return null
        val key = method.substringBeforeLast('.') + ".get"
        val target = store.optJSONObject(key) ?: JSONObject().also { store.put(key, it) }
        payload.keys().forEach { if (it != "version") target.put(it, payload.get(it)) }
        return ok
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
