// Stand-in desktop host (test sources only): the RPC methods of the browser, terminal, assistant
// database and files screens, answered from the top-level "browser", "terminals",
// "assistant_database" and "files" keys of the host's data file. Writes store what they are sent;
// the stand-in computes what a real host would produce (a page title, a screenshot it draws, a
// session's echoed output, search, sort, pages and folder stats). List replies carry their page
// under "result", which is empty when nothing matches.
package com.galdaren.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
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
    return mapOf(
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
        // the orphaned files or the system's temporary files.
        "files.delete" to { p ->
            val ids = (p.optJSONArray("file_ids") ?: p.optJSONArray("ids"))?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
            val gone = files().objects().filter { f ->
                when (p.optString("action")) {
                    "category" -> f.getString("category") == p.getString("category")
                    "orphaned" -> f.getString("status") == "orphaned"
                    "system_temporary" -> f.getString("category") == "runtime_temporary"
                    else -> f.getString("id") in ids
                }
            }
            val missing = ids.count { id -> gone.none { it.getString("id") == id } }
            desktop.data.getJSONObject("files").put("items", JSONArray(files().objects() - gone.toSet()))
            val summary = "Deleted ${gone.size} files"
            JSONObject().put("ok", true).put("report", JSONObject().put("deleted", gone.size).put("already_missing_message", "$missing already missing")
                .put("affected_freestore_records", gone.size).put("deleted_bytes_from_file_metadata", gone.sumOf { it.getLong("size_bytes") })
                .put("display_summary", summary).put("summary", summary).put("errors", JSONArray()))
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
