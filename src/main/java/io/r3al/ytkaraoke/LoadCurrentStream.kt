package io.r3al.ytkaraoke

import android.util.Log

import io.r3al.ytkaraoke.lists.PlaylistManager
import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.search.YouTubeStream

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

/**
 * Looks up the stream for [current] and plays it from [startAt]. Bails out (without
 * recovering) if the loaded queue entry changed while we were resolving.
 */
suspend fun MainActivity.loadCurrentStream(current: Song, startAt: Long) {
    var media: YouTubeStream.Media? = null
    // This stays the timeout message unless an exception replaces it, because withTimeoutOrNull
    // returns null on timeout.
    var detail = "stream lookup timed out after 25s"
    var unavailable = false
    try {
        media = withTimeoutOrNull(25_000) { YouTubeStream.resolve(current.videoId) }
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        Log.e("MainActivity", "stream resolve failed for ${current.videoId}", t)
        detail = "stream lookup failed: ${t.javaClass.simpleName}: ${t.message}"
        // Unavailability may be wrapped, so the whole cause chain is checked.
        unavailable = generateSequence(t) { it.cause }
            .any { it is ContentNotAvailableException }
        if (unavailable) PlaylistManager.markUnavailable(current.videoId)
    }
    // This is checked after the suspension, so a stale result neither plays nor triggers recovery.
    if (loadedQueueId != current.queueId) return // a different queue entry is loaded now
    if (media == null) {
        recover(detail, unavailable)
        return
    }
    streamCache[current.videoId] = media
    logStart(current, media.label, startAt)
    playMedia(media, startAt)
}
