/*
 * Tests Invidious search and stream resolution, and YouTubeStream's fallback, against a local
 * HttpServer on a free port. Each test fills answers by request path, and the handler records
 * every request URI, query included, in asked. Paths with no answer get 404 with an empty body.
 * The server's base URL is set in the invidious.url system property in init, before any test runs,
 * so the client is pointed at it.
 */
package io.r3al.ytkaraoke

import com.sun.net.httpserver.HttpServer
import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.search.Invidious
import io.r3al.ytkaraoke.search.YouTubeStream
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

/** Invidious and YouTubeStream against an HTTP server that the test runs and fills. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * Maps a request path, without its query, to the status and body to send back.
     */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    private val asked = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            asked += ex.requestURI.toString()
            val (status, body) = answers[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, which the empty 404 needs.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    init {
        System.setProperty("invidious.url", base)
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * Builds one format object. The resolution and bitrate keys are left out when null.
     */
    private fun format(url: String, type: String, resolution: String? = null, bitrate: String? = null) =
        """{"url":"$url","type":"$type"${resolution?.let { ""","resolution":"$it"""" } ?: ""}${bitrate?.let { ""","bitrate":"$it"""" } ?: ""}}"""

    @Test
    fun searchKeepsVideosWithAnIdUpToTheLimit() {
        answers["/api/v1/search"] = 200 to """[
            {"type":"channel","author":"Some Channel"},
            {"type":"video","videoId":"","title":"no id"},
            {"type":"video","videoId":"v1","title":"","author":"A","lengthSeconds":-5,"extra":1},
            {"type":"video","videoId":"v2","title":"Two","author":"B","lengthSeconds":200},
            {"type":"video","videoId":"v3","title":"Three"}]"""
        // A channel entry and a video with an empty id are dropped. An empty title becomes
        // "(untitled)" and a negative length becomes 0. The limit of 2 leaves out v3.
        val songs = runBlocking { Invidious.search("  rock & roll ", limit = 2) }
        // The query is trimmed and form-encoded: "rock & roll" becomes "rock+%26+roll".
        assertEquals("/api/v1/search?type=video&q=rock+%26+roll", asked.single())
        assertEquals(
            listOf(
                Song("v1", "(untitled)", "A", "https://i.ytimg.com/vi/v1/mqdefault.jpg", 0),
                Song("v2", "Two", "B", "https://i.ytimg.com/vi/v2/mqdefault.jpg", 200),
            ),
            songs,
        )
        // A blank query returns empty without a request, so asked still holds one entry.
        assertEquals(emptyList<Song>(), runBlocking { Invidious.search("   ") })
        assertEquals(1, asked.size)

        // A 500 must surface as an IllegalStateException whose message starts with "HTTP 500".
        answers["/api/v1/search"] = 500 to "down"
        try {
            runBlocking { Invidious.search("rock") }
            fail("an HTTP error must be thrown")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.startsWith("HTTP 500"))
        }
    }

    @Test
    fun resolvePrefersAvcUpTo1080pAndFallsBackToMuxed() {
        // 2160p exceeds 1080p, and the vp09 and webm entries are not avc, which leaves the 720p60
        // avc stream. Its relative URL is joined to base. The 128000 audio wins over 48000, and
        // its absolute URL is kept.
        answers["/api/v1/videos/pair"] = 200 to """{"adaptiveFormats":[
            ${format("/v2160", "video/mp4; codecs=avc1.640033", "2160p")},
            ${format("/vp9", "video/mp4; codecs=vp09.00", "1080p")},
            ${format("/v720", "video/mp4; codecs=avc1.4d401f", "720p60")},
            ${format("/webm", "video/webm; codecs=vp9", "1080p")},
            ${format("/a48", "audio/mp4; codecs=mp4a.40.5", bitrate = "48000")},
            ${format("https://cdn.example/a128", "audio/mp4; codecs=mp4a.40.2", bitrate = "128000")}]}"""
        assertEquals(
            YouTubeStream.Media("$base/v720", "https://cdn.example/a128", "720p mp4+m4a (invidious)"),
            runBlocking { Invidious.resolve("pair") },
        )
        // Stream requests carry local=true.
        assertEquals("/api/v1/videos/pair?local=true", asked.last())

        // The adaptive formats have video but no audio, so the muxed formatStreams are used, and
        // 720p is chosen over 360p.
        answers["/api/v1/videos/muxed"] = 200 to """{"adaptiveFormats":[${format("/v720", "video/mp4; codecs=avc1", "720p")}],
            "formatStreams":[${format("/m360", "video/mp4", "360p")},${format("/m720", "video/mp4", "720p")}]}"""
        assertEquals(
            YouTubeStream.Media("$base/m720", null, "muxed 720p (invidious)"),
            runBlocking { Invidious.resolve("muxed") },
        )
        // With no formats at all, the error names the video id.
        answers["/api/v1/videos/none"] = 200 to """{"formatStreams":[]}"""
        try {
            runBlocking { Invidious.resolve("none") }
            fail("no playable stream must be thrown")
        } catch (e: IllegalStateException) {
            assertEquals("invidious returned no playable stream for none", e.message)
        }
    }

    @Test
    fun streamFallsBackToNewPipeWhenInvidiousFails() {
        try {
            // After Invidious fails, the NewPipe path must raise ContentNotAvailableException
            // naming the watch URL for the id.
            runBlocking { YouTubeStream.resolve("missing") } // Invidious answers 404
            fail("the NewPipe stand-in extracts nothing")
        } catch (e: ContentNotAvailableException) {
            assertTrue(e.message!!.contains("https://www.youtube.com/watch?v=missing"))
        }
        // Only the single Invidious request reaches the local server.
        assertEquals(listOf("/api/v1/videos/missing?local=true"), asked)
        // A set downloader shows that NewPipe was initialised on the way.
        assertTrue(NewPipe.downloader != null)
    }
}
