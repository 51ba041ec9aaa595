// Stand-in for an Invidious server (none can be reached here), on a loopback port:
// /api/v1/search filters the catalogue file (catalogue.tsv beside this file) by the words of q,
// /api/v1/videos/{id} answers adaptive and muxed formats with host-relative URLs (404 for a video
// not in the catalogue), and /videoplayback/{id}/{kind} serves the media, which it makes itself:
// a quiet WAV tone as long as the video.
package invidious

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Reads the catalogue once at construction, skipping blank and # lines and expecting four
 * tab-separated fields, and registers all three handlers in init; nothing is served until start(),
 * and url reads the bound port, so port 0 gives whatever free port the system picks. Every handler
 * answers through respond, which sends the whole body with its exact length.
 */
class InvidiousStandIn(catalogue: File = File("stubs/invidious/catalogue.tsv"), port: Int = 0) {
    class Video(val id: String, val title: String, val author: String, val seconds: Int)

    val videos: List<Video> = catalogue.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split('\t').let { Video(it[0], it[1], it[2], it[3].trim().toInt()) } }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/search") { ex ->
            val words = query(ex)["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
            val found = videos.filter { v -> words.all { "${v.title} ${v.author}".lowercase().contains(it) } }
            val body = buildJsonArray {
                for (v in found) addJsonObject {
                    put("type", "video"); put("videoId", v.id); put("title", v.title)
                    put("author", v.author); put("lengthSeconds", v.seconds)
                }
            }
            respond(ex, 200, "application/json", body.toString().toByteArray())
        }
        server.createContext("/api/v1/videos/") { ex ->
            val v = find(ex.requestURI.path.removePrefix("/api/v1/videos/"))
            if (v == null) respond(ex, 404, "application/json", """{"error":"Video unavailable"}""".toByteArray())
            else respond(ex, 200, "application/json", describe(v).toString().toByteArray())
        }
        server.createContext("/videoplayback/") { ex ->
            val parts = ex.requestURI.path.removePrefix("/videoplayback/").split('/')
            val v = find(parts[0])
            if (v == null) respond(ex, 404, "text/plain", "no such video".toByteArray())
            else respond(ex, 200, "audio/wav", tone(v.seconds, if (parts.getOrNull(1) == "audio") 440.0 else 330.0))
        }
    }

    fun start(): InvidiousStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun find(id: String) = videos.find { it.id == id }

    private fun describe(v: Video): JsonObject = buildJsonObject {
        put("title", v.title)
        put("lengthSeconds", v.seconds)
        putJsonArray("adaptiveFormats") {
            add(format(v, "video-1080", "137", "video/mp4; codecs=\"avc1.640028\"", "1080p", "4000000"))
            add(format(v, "video-720", "136", "video/mp4; codecs=\"avc1.4d401f\"", "720p", "2000000"))
            add(format(v, "audio", "140", "audio/mp4; codecs=\"mp4a.40.2\"", null, "128000"))
        }
        putJsonArray("formatStreams") {
            add(format(v, "muxed", "18", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", "360p", "500000"))
        }
    }

    private fun format(v: Video, kind: String, itag: String, type: String, resolution: String?, bitrate: String) =
        buildJsonObject {
            put("url", "/videoplayback/${v.id}/$kind"); put("itag", itag); put("type", type)
            if (resolution != null) put("resolution", resolution)
            put("bitrate", bitrate)
        }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun respond(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        private const val RATE = 8000

        /** An 8 kHz mono WAV of a quiet sine tone, G.711 µ-law coded (as telephones play it). */
        fun tone(seconds: Int, hz: Double): ByteArray {
            val samples = seconds * RATE
            val out = ByteArrayOutputStream(46 + samples)
            fun int(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xFF) }
            out.write("RIFF".toByteArray()); int(38 + samples, 4); out.write("WAVEfmt ".toByteArray())
            int(18, 4); int(7, 2); int(1, 2); int(RATE, 4); int(RATE, 4); int(1, 2); int(8, 2); int(0, 2)
            out.write("data".toByteArray()); int(samples, 4)
            for (i in 0 until samples) out.write(muLaw((2000 * sin(2 * Math.PI * hz * i / RATE)).toInt()))
            return out.toByteArray()
        }

        /** G.711 µ-law code of a 16-bit linear sample. */
        private fun muLaw(sample: Int): Int {
            val sign = if (sample < 0) 0x80 else 0
            val biased = minOf(abs(sample), 32635) + 0x84
            var exponent = 7
            while (exponent > 0 && biased and (0x80 shl exponent) == 0) exponent--
            val mantissa = (biased shr (exponent + 3)) and 0x0F
            return (sign or (exponent shl 4) or mantissa).inv() and 0xFF
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = InvidiousStandIn(File(args.getOrElse(0) { "stubs/invidious/catalogue.tsv" }), args.getOrElse(1) { "8090" }.toInt())
            server.start()
            println("Invidious stand-in on ${server.url}")
        }
    }
}
