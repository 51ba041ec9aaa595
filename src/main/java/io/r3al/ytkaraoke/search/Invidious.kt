package io.r3al.ytkaraoke.search

import io.r3al.ytkaraoke.model.Song
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * YouTube search and stream resolution backed by an Invidious instance.
 */
object Invidious {
    // No trailing slash — paths are appended directly as "$BASE_URL/api/...". The invidious.url
    // system property points it at another instance.
    val BASE_URL: String get() = System.getProperty("invidious.url") ?: "https://yt-server.example"

    /**
     * True when an instance is configured; a blank [BASE_URL] disables it.
     */
    val enabled: Boolean get() = BASE_URL.isNotBlank()

    // Highest adaptive video height that is accepted.
    private const val MAX_HEIGHT = 1080

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Unknown fields in the API JSON are ignored, and missing ones take the data-class defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun search(query: String, limit: Int = 25): List<Song> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // A blank query returns an empty list without a network call.
        if (q.isEmpty()) return@withContext emptyList()
        val url = "$BASE_URL/api/v1/search?type=video&q=${URLEncoder.encode(q, "UTF-8")}"
        val items = json.decodeFromString(
            ListSerializer(SearchItem.serializer()), get(url),
        )
        // Filtering happens before take, so limit counts only video results. Channel or playlist
        // entries and items without an id never use up a slot.
        items.asSequence()
            .filter { it.type == "video" && it.videoId.isNotEmpty() }
            .map {
                Song(
                    videoId = it.videoId,
                    title = it.title.ifEmpty { "(untitled)" },
                    channel = it.author,
                    thumbnail = "https://i.ytimg.com/vi/${it.videoId}/mqdefault.jpg",
                    durationSeconds = it.lengthSeconds.coerceAtLeast(0),
                )
            }
            .take(limit)
            .toList()
    }

    /**
     * Resolve a `videoId` to a [YouTubeStream.Media]: the best mp4 video
     * (H.264 preferred, up to [MAX_HEIGHT]) paired with the best m4a audio,
     * or else the highest muxed stream.
     */
    suspend fun resolve(videoId: String): YouTubeStream.Media = withContext(Dispatchers.IO) {
        // With local=true the stream URLs come back host-relative, and full() makes them absolute.
        val v = json.decodeFromString(
            VideoResponse.serializer(),
            get("$BASE_URL/api/v1/videos/$videoId?local=true"),
        )

        val videoMp4 = v.adaptiveFormats.filter {
            // A resolution with no leading digits gives height 0 and is dropped here, as is
            // anything above MAX_HEIGHT.
            it.type.startsWith("video/mp4") && height(it) in 1..MAX_HEIGHT
        }
        // Any other mp4 codec is used only when no avc1 stream fits the height range.
        val bestVideo = videoMp4.filter { it.type.contains("avc1") }.maxByOrNull(::height)
            ?: videoMp4.maxByOrNull { height(it) }
        // bitrate is a decimal string.
        val bestAudio = v.adaptiveFormats
            .filter { it.type.startsWith("audio/mp4") }
            .maxByOrNull { it.bitrate?.toIntOrNull() ?: 0 }
        // Adaptive streams are used only as a pair. If either side is missing, the muxed stream is
        // used instead.
        if (bestVideo != null && bestAudio != null) {
            return@withContext YouTubeStream.Media(
                videoUrl = full(bestVideo.url),
                audioUrl = full(bestAudio.url),
                label = "${height(bestVideo)}p mp4+m4a (invidious)",
            )
        }

        // The muxed fallback has no height cap and throws when formatStreams is empty.
        val muxed = v.formatStreams.maxByOrNull(::height)
            ?: error("invidious returned no playable stream for $videoId")
        return@withContext YouTubeStream.Media(
            videoUrl = full(muxed.url),
            audioUrl = null,
            label = "muxed ${muxed.resolution} (invidious)",
        )
    }

    private fun get(url: String): String {
        // execute() blocks, which is why both public functions switch to Dispatchers.IO. use
        // closes the response on every path, including the error ones.
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code} for $url")
            return resp.body?.string() ?: error("empty body for $url")
        }
    }

    /** Makes host-relative URLs (as returned with `local=true`) absolute. */
    internal fun full(url: String): String =
        if (url.startsWith("/")) "$BASE_URL$url" else url

    /**
     * Invidious's `resolution` is `2160p60`/`1080p`/`360p`/... — the leading
     * digits give the height, 0 when there are none.
     */
    internal fun height(f: Format): Int =
        (f.resolution ?: "").takeWhile { it.isDigit() }.toIntOrNull() ?: 0

    @Serializable
    internal data class SearchItem(
        val type: String = "",
        val videoId: String = "",
        val title: String = "",
        val author: String = "",
        val lengthSeconds: Long = 0L,
    )

    @Serializable
    internal data class VideoResponse(
        val title: String = "",
        val lengthSeconds: Long = 0L,
        val adaptiveFormats: List<Format> = emptyList(),
        val formatStreams: List<Format> = emptyList(),
    )

    @Serializable
    internal data class Format(
        val url: String = "",
        val itag: String = "",
        val type: String = "",
        val resolution: String? = null,
        val bitrate: String? = null,
    )
}
