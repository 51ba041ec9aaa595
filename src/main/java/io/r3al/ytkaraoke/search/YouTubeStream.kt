package io.r3al.ytkaraoke.search

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.Stream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Resolves direct, progressive-HTTP media URLs for a YouTube video, trying Invidious first and
 * falling back to NewPipe Extractor.
 *
 * We pick a progressive-HTTP video stream whose video height is <= [MAX_HEIGHT] (preferring an
 * MP4 container), plus one progressive-HTTP audio stream (preferring M4A, highest bitrate).
 */
object YouTubeStream {

    /**
     * Inclusive cap, so "1080p60" parses to 1080 and passes. Labels without leading digits give
     * height 0 and never qualify as adaptive video.
     */
    private const val MAX_HEIGHT = 1080
    private const val TAG = "YouTubeStream"

    /**
     * The playable bits for one resolved video. [videoUrl] is always set; [audioUrl] is null when
     * the source is an already-muxed stream that carries its own audio track.
     */
    data class Media(
        val videoUrl: String,
        val audioUrl: String?,
        val label: String
    )

    suspend fun resolve(videoId: String): Media = withContext(Dispatchers.IO) {
        // Primary path: an Invidious instance.
        if (Invidious.enabled) {
            // A successful Invidious result returns from the whole withContext block. Any thrown
            // failure is logged and execution falls through to NewPipe.
            runCatching { return@withContext Invidious.resolve(videoId) }
                .onFailure { Log.w(TAG, "Invidious resolve failed; falling back to NewPipe", it) }
        }

        /**
         * Reached only when Invidious is disabled or failed, so NewPipe setup cost is paid only on
         * the fallback path.
         */
        NewPipeClient.ensureInit()
        val url = "https://www.youtube.com/watch?v=$videoId"
        val info = StreamInfo.getInfo(ServiceList.YouTube, url)

        // Diagnostic: how many of each stream type the extractor actually surfaced.
        Log.i(TAG, "$videoId streams — videoOnly=${info.videoOnlyStreams.size} " +
                "audio=${info.audioStreams.size} muxed=${info.videoStreams.size}")

        // Prefer adaptive (separate video + audio) streams, up to MAX_HEIGHT.
        val adaptiveVideo = info.videoOnlyStreams
            .filter { it.isProgressive() && it.height() in 1..MAX_HEIGHT }
            .maxWithOrNull(compareBy<VideoStream>({ it.height() }, { if (it.format == MediaFormat.MPEG_4) 1 else 0 }))
        /**
         * Picks the highest-bitrate M4A stream. If there is no M4A, it picks the highest-bitrate
         * stream of any format. It is null when no audio stream is progressive.
         */
        val adaptiveAudio = info.audioStreams
            .filter { it.isProgressive() }
            .let { audios -> audios.filter { it.format == MediaFormat.M4A }.maxByOrNull { it.averageBitrate } ?: audios.maxByOrNull { it.averageBitrate } }

        /**
         * Both halves are required. A lone video or audio stream is discarded in favour of the
         * muxed fallback.
         */
        if (adaptiveVideo != null && adaptiveAudio != null) {
            return@withContext Media(
                videoUrl = adaptiveVideo.content,
                audioUrl = adaptiveAudio.content,
                label = "${adaptiveVideo.height()}p ${adaptiveVideo.format?.name} + ${adaptiveAudio.format?.name}"
            )
        }

        // Last resort: the tallest muxed progressive stream (audio baked in).
        val muxed = info.videoStreams
            .filter { it.isProgressive() }
            .maxByOrNull { it.height() }
            ?: error("no playable progressive stream for $videoId")
        /**
         * Unlike the adaptive path, no height cap applies here.
         */
        Media(videoUrl = muxed.content, audioUrl = null, label = "muxed ${muxed.resolution}")
    }

    // A progressive-HTTP stream with a usable URL.
    private fun Stream.isProgressive(): Boolean =
        deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && content != null

    // Leading digits of the resolution label (e.g. "720p60" -> 720), or 0 if there are none.
    private fun VideoStream.height(): Int =
        resolution.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
}
