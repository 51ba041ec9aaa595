/*
 * Runs an embedded Ktor CIO server on the device that serves bundled web assets, proxies a few
 * HTTP routes to RemoteApi, renders QR codes and relays messages over a WebSocket. HTTP routes
 * turn requests into RemoteApi.request calls and write the Reply back through reply. WebSocket
 * clients live in a shared synchronized set: each new client gets RemoteApi.snapshot() first, then
 * its text frames go to RemoteApi.handleMessage. start() launches a collector that broadcasts
 * every RemoteApi event to all live sessions, and stop() cancels that collector before shutting
 * the engine down.
 */
package io.r3al.ytkaraoke.server

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import io.r3al.ytkaraoke.license.LicenseManager
import io.r3al.ytkaraoke.util.PlaybackLog
import io.r3al.ytkaraoke.util.QrCode
import java.io.ByteArrayOutputStream
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * File-private, so RemoteApi can declare its own TAG under the same name.
 */
private const val TAG = "KaraokeServer"

/**
 * Embedded local HTTP server. Listens on [port] (8080 by default) and:
 *
 *  - serves the bundled web UI (assets/web/), with activate.html as the home
 *    page while unlicensed,
 *  - forwards /search, /activate-info and /activate to [RemoteApi], plus /qr which
 *    renders a QR code for `?data=` (defaults to this server's address),
 *  - pushes [RemoteApi] events over a /ws WebSocket and hands incoming text
 *    frames to [RemoteApi].
 */
class KaraokeServer(
    private val assets: AssetManager,
    val port: Int = 8080,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; stop() cancels it, which
     * ends the event collector started in start().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * WebSocket handlers add and remove sessions concurrently with broadcast, which copies the set
     * under its own lock before iterating.
     */
    private val sessions = Collections.synchronizedSet<WebSocketSession>(mutableSetOf())

    /**
     * The engine is only configured here; nothing listens until start() calls server.start.
     */
    private val server = embeddedServer(CIO, port = port) {
        install(WebSockets)
        routing {
            get("/activate-info") { reply(call, RemoteApi.request("/activate-info", emptyMap(), "")) }

            post("/activate") {
                val body = call.receiveText()
                reply(call, RemoteApi.request("/activate", emptyMap(), body))
            }

            get("/search") {
                // Only the first value of a repeated parameter is kept, so ?q=a&q=b forwards q=a.
                val params = call.request.queryParameters.entries()
                    .associate { it.key to it.value.first() }
                reply(call, RemoteApi.request("/search", params, ""))
            }

            get("/qr") {
                val url = call.request.queryParameters["data"]
                    ?: call.request.headers["Host"]?.let { "http://$it" }
                    ?: "http://localhost:$port"
                // Throwable is caught so any failure while building or encoding the bitmap becomes
                // a 500 with QR_ERROR rather than escaping the handler.
                try {
                    val png = qrPng(url, 600)
                    call.respondBytes(png, ContentType.Image.PNG)
                } catch (e: Throwable) {
                    Log.e(TAG, "qr generation failed for '$url'", e)
                    call.respondText("QR_ERROR", status = HttpStatusCode.InternalServerError)
                }
            }

            // One-shot dump of the playback log as plain text in the browser: /debug/log
            get("/debug/log") {
                call.respondText(
                    PlaybackLog.read().ifEmpty { "(no playback events yet)\n" }
                )
            }

            webSocket("/ws") {
                // The client's remote host goes to handleMessage so RemoteApi can tell senders
                // apart.
                val remote = call.request.origin.remoteHost
                // Registered before the snapshot is sent, so events broadcast meanwhile also reach
                // this client.
                sessions += this
                try {
                    // Send the current snapshot to the new client.
                    for (msg in RemoteApi.snapshot()) send(Frame.Text(msg))
                    // The loop ends when the client closes the socket; binary and control frames
                    // are ignored.
                    for (frame in incoming) {
                        if (frame is Frame.Text) RemoteApi.handleMessage(frame.readText(), remote)
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "ws closed: ${e.message}")
                } finally {
                    // Runs on normal close and on error alike, so broadcast never keeps a dead
                    // session.
                    sessions -= this
                }
            }

            get("/") { serveAsset(call, homePage()) }
            get("/{path...}") {
                val raw = call.parameters.getAll("path")?.joinToString("/").orEmpty()
                // index.html is rerouted through homePage too, so an unlicensed browser asking for
                // it explicitly still gets activate.html.
                val target = if (raw.isEmpty() || raw == "index.html") homePage() else raw
                serveAsset(call, target)
            }
        }
    }

    /** Starts serving and forwards [RemoteApi] events to connected clients. */
    fun start() {
        server.start(wait = false)
        // collect suspends until the scope is cancelled in stop().
        scope.launch { RemoteApi.events.collect { broadcast(it) } }
        Log.i(TAG, "Karaoke server listening on :$port")
    }

    fun stop() {
        scope.cancel()
        // 500 ms grace period and 1000 ms hard timeout for in-flight requests.
        server.stop(500, 1000)
    }

    /** Sends a text frame to every connected client. */
    private suspend fun broadcast(payload: String) {
        // Copying under the lock lets the suspending sends below run without holding the set's
        // monitor.
        val snapshot = synchronized(sessions) { sessions.toList() }
        for (s in snapshot) if (s.isActive) {
            // A failed send drops only this client's message; the others still receive it.
            try { s.send(Frame.Text(payload)) } catch (e: Exception) {
                Log.d(TAG, "broadcast drop: ${e.message}")
            }
        }
    }

    // ---- assets / QR ----

    private suspend fun reply(call: ApplicationCall, reply: RemoteApi.Reply?) {
        // A null reply from RemoteApi is answered as a plain-text 404.
        val r = reply ?: RemoteApi.Reply(404, "text/plain", "Not found")
        call.respondText(r.text, ContentType.parse(r.type), HttpStatusCode.fromValue(r.status))
    }

    /** Home page shown on the LAN: activation gate until licensed, then the app. */
    private fun homePage(): String =
        if (LicenseManager.licensed.value) "index.html" else "activate.html"

    private suspend fun serveAsset(call: ApplicationCall, path: String) {
        // A leading slash is stripped and an empty path falls back to index.html.
        val clean = path.removePrefix("/").ifEmpty { "index.html" }
        try {
            // Any failure opening the asset, such as a missing file, becomes a 404.
            val bytes = assets.open("web/$clean").use { it.readBytes() }
            call.respondBytes(bytes, contentTypeFor(clean))
        } catch (e: Exception) {
            call.respondText("Not found: $clean", status = HttpStatusCode.NotFound)
        }
    }

    private fun qrPng(text: String, size: Int): ByteArray {
        val bmp = QrCode.bitmap(text, size)
        // PNG is lossless, so the quality value of 100 has no effect.
        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
    }

    /**
     * Matching is by case-sensitive suffix, so app.JS falls through to text/plain.
     */
    private fun contentTypeFor(path: String) = when {
        path.endsWith(".html") -> ContentType.Text.Html
        path.endsWith(".js") -> ContentType.Text.JavaScript
        path.endsWith(".css") -> ContentType.Text.CSS
        path.endsWith(".json") -> ContentType.Application.Json
        path.endsWith(".svg") -> ContentType.Image.SVG
        path.endsWith(".png") -> ContentType.Image.PNG
        else -> ContentType.Text.Plain
    }
}
