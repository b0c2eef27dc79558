// Stand-in desktop host (test sources only): the RPC methods of the browser, terminal, assistant
// database, files and memory screens, answered from the top-level "browser", "terminals",
// "assistant_database", "files" and "memory" keys of the host's data file. Writes store what they
// are sent; the stand-in computes what a real host would produce (a page title, a screenshot it
// draws, a session's echoed output, search, sort, pages and folder stats, a timeline rebuild that
// advances a day per poll, the memory overview's sizes against limits, a compacted summary). List
// replies carry their page under "result", which is empty when nothing matches; memory writes
// answer with the whole memory list and "ok".
package com.galdaren.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

fun workspaceMethods(desktop: HostDesktop): Map<String, (JSONObject) -> JSONObject> {
    fun tabs() = desktop.data.getJSONObject("browser").getJSONArray("tabs")
    fun tab(p: JSONObject) = tabs().objects().first { it.getString("id") == p.getString("tab") }
    fun terminal(p: JSONObject) = desktop.data.getJSONArray("terminals").objects().first { it.getString("id") == p.getString("id") }
    // A session without its output, and a read of its output from an offset.
    fun session(t: JSONObject) = JSONObject(t.toString()).apply { remove("output") }
    fun read(t: JSONObject, offset: Int) = t.getString("output").let { out ->
        JSONObject().put("terminal", session(t)).put("text", out.drop(offset)).put("offset", out.length).put("truncated_before_offset", false)
    }
    fun tables() = desktop.data.getJSONObject("assistant_database").getJSONArray("tables").objects()
    fun files() = desktop.data.getJSONObject("files").getJSONArray("items")
    // Numbers compare as numbers, anything else as text; "desc" reverses; then the page.
    fun page(items: List<JSONObject>, p: JSONObject, default: String): List<JSONObject> {
        val key = p.optString("sort_by").ifEmpty { default }
        val order = Comparator<JSONObject> { a, b -> val x = a.opt(key); val y = b.opt(key); if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else "${x ?: ""}".compareTo("${y ?: ""}") }
        return items.sortedWith(if (p.optString("sort_direction") == "desc") order.reversed() else order).drop(p.optInt("offset")).take(p.optInt("limit", 100))
    }
    fun result(key: String, items: List<JSONObject>, extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("result", if (items.isEmpty()) JSONObject() else JSONObject().apply(extra).put(key, JSONArray(items)))
    fun memory() = desktop.data.getJSONObject("memory")
    fun documents() = memory().getJSONArray("documents").objects()
    fun document(target: String) = documents().first { it.getString("target") == target }
    fun temporary() = memory().getJSONArray("temporary")
    fun rebuild() = memory().getJSONObject("timeline_rebuild")
    // A temporary item as the timeline lists it.
    fun listed(t: JSONObject) = "${t.optString("title")}: ${t.optString("summary")}"
    // A document's size: its content, or its items a line each.
    fun size(d: JSONObject) = d.optJSONArray("items")?.objects()?.joinToString("\n") { it.optString("content") }?.length ?: d.optString("content").length
    fun periods() = memory().getJSONObject("timeline").getJSONObject("presentation").getJSONArray("entries")
    // The overview checks each document that has a limit: its size against that limit.
    fun doctor(): JSONObject {
        val checked = documents().filter { it.has("character_limit") }.map { d ->
            val count = size(d); val over = count - d.getInt("character_limit")
            JSONObject().put("title", d.getString("title")).put("character_count", count).put("character_limit", d.getInt("character_limit"))
                .put("issues", JSONArray(if (over > 0) listOf("Over its limit by $over characters") else emptyList()))
        }
        val flagged = checked.count { it.getJSONArray("issues").length() > 0 }
        return JSONObject().put("status", if (flagged == 0) "ok" else "attention").put("summary", "${checked.size} documents checked, $flagged over their limits").put("documents", JSONArray(checked))
    }
    // What memory.list shows: each item carries its document's target and edit version and, unless
    // it is deleted by its temporary id, the request that deletes it (the screen sends the item
    // back); the timeline also lists the temporary items.
    fun memoryList(p: JSONObject): JSONObject {
        val archived = p.optBoolean("include_archived")
        val docs = documents().map { d ->
            val items = d.optJSONArray("items")?.objects().orEmpty().mapIndexed { i, item ->
                JSONObject(item.toString()).put("target", d.getString("target")).put("edit_version", d.getInt("edit_version")).apply {
                    if (!item.has("temporary_id")) put("item_action", "delete").put("item_index", i)
                }
            } + if (d.getString("target") == "timeline") temporary().objects().map { t ->
                JSONObject().put("target", "timeline").put("temporary_id", t.getString("id")).put("enabled", t.optBoolean("enabled", true))
                    .put("content", listed(t)).put("archived", t.optString("status") == "archived")
            } else emptyList()
            JSONObject(d.toString()).put("items", JSONArray(items.filter { archived || !it.optBoolean("archived") })).put("character_count", size(d))
        }
        return JSONObject().put("documents", JSONArray(docs)).put("timeline", JSONObject(memory().getJSONObject("timeline").toString()).put("period_count", periods().length())).put("timeline_rebuild", rebuild())
            .put("temporary_kinds", memory().getJSONArray("temporary_kinds")).put("doctor", doctor())
            .put("temporary_items", JSONArray(temporary().objects().filter { archived || it.optString("status") != "archived" }))
    }
    fun memoryWrite(p: JSONObject, extra: JSONObject.() -> Unit = {}) = memoryList(p).put("ok", true).apply(extra)
    fun remove(array: JSONArray, match: (JSONObject) -> Boolean) = array.objects().indexOfFirst(match).also { if (it >= 0) array.remove(it) }
    fun stored(target: String) = document(target).getJSONArray("items")
    return mapOf(
        // A running rebuild advances one day per poll and completes after its preview's days. A
        // preview of the last given days is kept for the rebuild's confirmation.
        "memory.list" to { p ->
            if (p.optString("timeline_operation") == "preview") LocalDate.now().let { today ->
                rebuild().put("preview", JSONObject().put("id", "preview-${System.currentTimeMillis()}").put("days", p.getInt("days"))
                    .put("from", "${today.minusDays(p.getInt("days") - 1L)}").put("through", "$today"))
            }
            rebuild().optJSONObject("progress")?.takeIf { it.optString("state") == "running" }?.let { progress ->
                val done = progress.getInt("finishedDays") + 1
                progress.put("finishedDays", done).put("state", if (done >= progress.getJSONObject("preview").getInt("days")) "completed" else "running")
            }
            memoryList(p)
        },
        "memory.document.update" to { p ->
            var preview: JSONObject? = null
            when {
                p.has("item_action") -> {
                    val d = document(p.getString("target")); val items = d.getJSONArray("items")
                    val entry = JSONObject().put("content", p.optString("text"))
                    when (p.getString("item_action")) {
                        // A temporary item's card is edited as its "title: summary" line.
                        "edit" -> items.objects().firstOrNull { it.getString("content") == p.getString("expected_content") }?.put("content", p.getString("text"))
                            ?: temporary().objects().first { listed(it) == p.getString("expected_content") }.let { t ->
                                p.getString("text").split(": ", limit = 2).let { if (it.size == 2) t.put("title", it[0]); t.put("summary", it.last()) }
                            }
                        "delete" -> items.remove(p.getInt("item_index"))
                        "replace" -> items.getJSONObject(p.getInt("item_index")).put("content", p.getString("text"))
                        "add" -> items.put(entry)
                        "prepend" -> d.put("items", JSONArray(listOf(entry) + items.objects()))
                        "append" -> items.put(entry)
                        "insert_after" -> d.put("items", JSONArray(items.objects().toMutableList().apply { add(p.getInt("item_index") + 1, entry) }))
                        else -> throw IllegalArgumentException("unknown_item_action")
                    }
                    d.put("edit_version", d.getInt("edit_version") + 1)
                }
                // A period of the timeline is edited only at the revision its editor saw.
                p.has("period_id") -> periods().objects().first { it.getString("period_id") == p.getString("period_id") && it.getString("kind") == p.getString("kind") }.let { e ->
                    require(e.getLong("revision") == p.getLong("expected_revision")) { "revision_conflict" }
                    e.put("text", p.getString("text")).put("revision", e.getLong("revision") + 1)
                }
                p.has("content") -> document(p.getString("target")).put("content", p.getString("content"))
                p.has("temporary_item_id") -> temporary().objects().first { it.getString("id") == p.getString("temporary_item_id") }.put("enabled", p.getBoolean("enabled"))
                p.has("revision_id") -> {
                    stored("timeline").objects().first { it.optString("revision_id") == p.getString("revision_id") }.apply { remove("revision_id"); remove("archived") }
                    memory().getJSONObject("timeline").let { it.put("timeline_version", it.getInt("timeline_version") + 1) }
                }
                // The preview spans the days of the timeline's last `limit` dated entries (all of them for 0).
                p.optString("timeline_operation") == "backfill_preview" -> {
                    val dates = stored("timeline").objects().mapNotNull { it.optString("date").ifEmpty { null } }.sorted().let { if (p.optInt("limit") > 0) it.takeLast(p.optInt("limit")) else it }
                    preview = JSONObject().put("id", "preview-${System.currentTimeMillis()}").put("from", dates.firstOrNull().orEmpty()).put("through", dates.lastOrNull().orEmpty())
                        .put("days", dates.distinct().size).put("limit", p.optInt("limit"))
                    rebuild().put("preview", preview)
                }
                p.optString("timeline_operation") == "pause" -> rebuild().getJSONObject("progress").also { require(it.getJSONObject("preview").getString("id") == p.getString("request_id")) { "unknown_rebuild" } }
                    .put("state", if (p.getBoolean("paused")) "paused" else "running")
                p.optString("timeline_operation") == "confirm" -> {
                    val pending = rebuild().getJSONObject("preview")
                    require(p.optBoolean("confirmed") && p.optInt("confirmations") == 2 && p.optString("preview_id") == pending.getString("id")) { "confirmation_required" }
                    rebuild().put("progress", JSONObject().put("state", "running").put("finishedDays", 0).put("preview", pending))
                }
                else -> throw IllegalArgumentException("unknown_update")
            }
            memoryWrite(p) { preview?.let { put("preview", it) } }
        },
        // Compacting keeps the leading sentences that fit in half the document's limit (at least one).
        "memory.document.compact" to { p ->
            val d = document(p.getString("target")); val sentences = d.getString("content").trim().split(Regex("(?<=[.!?])\\s+"))
            d.put("content", (1..sentences.size).map { sentences.take(it).joinToString(" ") }.let { kept -> kept.lastOrNull { it.length <= d.getInt("character_limit") / 2 } ?: kept.first() })
            memoryWrite(p)
        },
        "memory.short_summary.update" to { p -> document("short_summary").put("content", p.getString("summary")); memoryWrite(p) },
        "memory.temporary.create" to { p ->
            val item = JSONObject(p.toString()).put("id", "tmp-${System.nanoTime()}").put("status", "active").put("enabled", true)
            temporary().put(item)
            memoryWrite(p) { put("item", item) }
        },
        // Without an id a new item is made; a true clear_<date> empties that date.
        "memory.temporary.upsert" to { p ->
            val item = temporary().objects().firstOrNull { it.getString("id") == p.optString("id") }
                ?: JSONObject().put("id", "tmp-${System.nanoTime()}").put("enabled", true).also { temporary().put(it) }
            p.keys().forEach { if (it.startsWith("clear_")) { if (p.getBoolean(it)) item.put(it.removePrefix("clear_"), "") } else if (it != "include_archived") item.put(it, p.get(it)) }
            memoryWrite(p)
        },
        "memory.temporary.delete" to { p ->
            if (remove(temporary()) { it.getString("id") == p.getString("id") } < 0) remove(stored("rejected_memory")) { it.optString("temporary_id") == p.getString("id") }
            memoryWrite(p)
        },
        // A restored rejection becomes a plain item of what the assistant knows about the user.
        "memory.rejected.restore" to { p ->
            val rejected = stored("rejected_memory").objects().first { it.optString("temporary_id") == p.getString("id") }
            remove(stored("rejected_memory")) { it === rejected }
            stored("user_memory").put(JSONObject().put("content", rejected.getString("content")))
            memoryWrite(p)
        },
        "memory.forget.execute" to { p -> remove(stored("organization")) { it.optString("forget_id") == p.getString("id") }; memoryWrite(p) },
        "assistant_database.list" to { _ ->
            result("tables", tables().map { t -> JSONObject(t.toString()).apply { remove("rows") }.put("row_count", t.getJSONArray("rows").length()).put("column_count", t.getJSONArray("columns").length()) })
        },
        "assistant_database.rows" to { p ->
            val search = p.optString("search").lowercase()
            val rows = tables().first { it.getString("name") == p.getString("table_name") }.getJSONArray("rows").objects()
                .filter { row -> search.isEmpty() || row.keys().asSequence().any { "${row.get(it)}".lowercase().contains(search) } }
            result("rows", page(rows, p, "id").mapIndexed { i, row -> JSONObject(row.toString()).put("row_number", p.optInt("offset") + i + 1) })
        },
        "files.list" to { p ->
            val all = files().objects()
            val matching = all.filter { f -> listOf("category", "status").all { p.optString(it).isEmpty() || f.optString(it) == p.optString(it) } }
            val largest = all.maxByOrNull { it.getLong("size_bytes") }
            val total = all.sumOf { it.getLong("size_bytes") }
            result("files", page(matching, p, "modified_at")) {
                put("primary_output_directory", JSONObject().put("directory", desktop.data.getJSONObject("files").getString("directory")).put("stats", JSONObject()
                    .put("file_count", all.size).put("total_size_bytes", total).put("opened_count", all.count { it.optBoolean("opened") })
                    .put("average_size_bytes", if (all.isEmpty()) 0 else total / all.size).put("largest_file", largest)))
            }
        },
        // Either version's payload: ids ("file_ids" or "ids"), or an "action" naming a category,
        // the orphaned files or the system's temporary files. A file not found on disk counts as
        // already missing, not deleted.
        "files.delete" to { p ->
            val ids = (p.optJSONArray("file_ids") ?: p.optJSONArray("ids"))?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
            val gone = files().objects().filter { f ->
                when (p.optString("action")) {
                    "category" -> f.getString("category") == p.getString("category")
                    "orphaned" -> f.getString("category") == "orphaned_files"
                    "system_temporary" -> f.getString("category") == "runtime_temporary"
                    else -> f.getString("id") in ids
                }
            }
            val (absent, deleted) = gone.partition { it.getString("status") == "missing" }
            val missing = ids.count { id -> gone.none { it.getString("id") == id } } + absent.size
            desktop.data.getJSONObject("files").put("items", JSONArray(files().objects() - gone.toSet()))
            val summary = "Deleted ${deleted.size} files"
            JSONObject().put("ok", true).put("report", JSONObject().put("deleted", deleted.size).put("already_missing_message", "$missing already missing")
                .put("affected_freestore_records", gone.size).put("deleted_bytes_from_file_metadata", deleted.sumOf { it.getLong("size_bytes") })
                .put("display_summary", summary).put("summary", summary)
                .put("errors", JSONArray(absent.map { "${it.getString("location")}: not found on disk" })))
        },
        "browser.get" to { _ -> JSONObject().put("tabs", tabs()) },
        "browser.open" to { p ->
            val url = p.getString("url")
            tab(p).put("url", url).put("title", runCatching { URI(url).host }.getOrNull() ?: url).put("status", "loaded")
            JSONObject().put("ok", true).put("tabs", tabs())
        },
        "browser.screenshot" to { p -> JSONObject().put("tab", p.getString("tab")).put("image", Base64.getEncoder().encodeToString(screenshot(tab(p).getString("url")))) },
        "terminal.list" to { _ -> JSONObject().put("terminals", JSONArray(desktop.data.getJSONArray("terminals").objects().map(::session))) },
        "terminal.read" to { p -> read(terminal(p), p.optInt("offset")) },
        // A running session echoes its input, as `cat` does.
        "terminal.write" to { p -> terminal(p).let { t -> t.put("output", t.getString("output") + p.getString("input")); read(t, p.optInt("offset")) } },
        "terminal.interrupt" to { p ->
            terminal(p).let { t -> t.put("output", t.getString("output") + "^C\n").put("is_running", false).put("exit_code", if (p.optBoolean("force")) 137 else 130); read(t, 0) }
        },
    )
}

/** A small PNG of a page: a colour taken from its URL, with a darker bar for the page's header. */
private fun screenshot(url: String): ByteArray {
    val image = BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB)
    val colour = Color(url.hashCode() or 0x404040)
    image.createGraphics().run { color = colour; fillRect(0, 0, 160, 100); color = colour.darker(); fillRect(0, 0, 160, 16); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
