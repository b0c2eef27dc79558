// Stand-in desktop host (test sources only): the RPC methods of the browser and terminal screens,
// answered from the top-level "browser" and "terminals" keys of the host's data file. Writes store
// what they are sent; the stand-in computes what a real host would produce (a page title, a
// screenshot it draws, a session's echoed output).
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
    return mapOf(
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
