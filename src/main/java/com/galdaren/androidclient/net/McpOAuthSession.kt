package com.galdaren.androidclient.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder

class McpOAuthSession : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; the one-second accept timeout lets the loop check
     * for cancellation instead of blocking.
     */
    private val socket = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1")).apply {
        soTimeout = 1_000
    }

    val redirectURI: String = "http://127.0.0.1:${socket.localPort}/mcp/oauth/callback"

    suspend fun authorize(context: Context, url: String): String = withTimeout(180_000) {
        require(validAuthorizationURL(url)) { "invalid_authorization_url" }
        // Only a callback echoing this state is accepted; a blank or absent state fails before the
        // browser opens.
        val state = query(URI(url))["state"]
            ?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("missing_oauth_state")
        withContext(Dispatchers.Main) {
            val intent = CustomTabsIntent.Builder().build()
            // NEW_TASK lets the launch work when context is not an Activity.
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.launchUrl(context, Uri.parse(url))
        }
        withContext(Dispatchers.IO) {
            // Wait on the loopback socket for the browser's callback carrying the expected state.
            while (true) {
                ensureActive()
                val accepted = try {
                    socket.accept()
                } catch (ignored: SocketTimeoutException) {
                    continue
                }
                accepted.use { connection ->
                    connection.soTimeout = 2_000
                    val input = connection.getInputStream()
                    val header = buildString {
                        // Reads byte by byte until the blank line ending the headers, 16,384 chars
                        // or end of stream; each byte maps to one char.
                        while (length < 16_384 && !endsWith("\r\n\r\n")) {
                            val next = input.read()
                            if (next < 0) break
                            append(next.toChar())
                        }
                    }
                    val request = header.lineSequence().firstOrNull()?.trim()?.split(' ') ?: emptyList()
                    // Any other request line closes the connection unanswered and the loop waits
                    // for the next one.
                    val valid = request.size == 3 &&
                        request[0] == "GET" &&
                        request[2] == "HTTP/1.1" &&
                        request[1].startsWith("/mcp/oauth/callback?")
                    if (!valid) continue
                    // Rebuilds an absolute URI so the path, fragment and query can be parsed.
                    val callback = URI("http://127.0.0.1:${socket.localPort}${request[1]}")
                    if (callback.path != "/mcp/oauth/callback" ||
                        callback.fragment != null ||
                        query(callback)["state"] != state
                    ) continue
                    connection.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n".toByteArray(),
                    )
                    // Returns the app's task to the front; with no launch intent nothing starts.
                    withContext(Dispatchers.Main) {
                        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                            addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
                            )
                        }?.let(context::startActivity)
                    }
                    return@withContext callback.toASCIIString()
                }
            }
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
    }

    override fun close() {
        socket.close()
    }

    companion object {
        /**
         * A missing host or parse error yields false.
         */
        fun validAuthorizationURL(raw: String): Boolean = runCatching {
            val uri = URI(raw)
            val host = uri.host ?: return false
            val normalized = host.lowercase()
            uri.scheme == "https" &&
                uri.userInfo == null &&
                normalized != "localhost" &&
                !normalized.endsWith(".localhost") &&
                !normalized.startsWith("127.") &&
                normalized !in listOf("::1", "[::1]")
        }.getOrDefault(false)

        /**
         * Pairs without '=' are dropped and a repeated key keeps its last value, e.g. "a=1&a=2&b"
         * gives {a=2}.
         */
        fun query(uri: URI): Map<String, String> =
            uri.rawQuery.orEmpty().split('&').mapNotNull { item ->
                val parts = item.split('=', limit = 2)
                if (parts.size != 2) null
                else URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
            }.toMap()
    }
}
