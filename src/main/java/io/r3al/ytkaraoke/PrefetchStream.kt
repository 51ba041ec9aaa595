package io.r3al.ytkaraoke

import android.util.Log

import io.r3al.ytkaraoke.search.YouTubeStream

import kotlinx.coroutines.withTimeoutOrNull

/** Resolve the stream for [id] ahead of time into [streamCache] so playback
 * can start without waiting for a resolve when the queue advances to it. */
suspend fun MainActivity.prefetchStream(id: String) {
    val media = try {
        // A resolve over 25 s yields null, so nothing is cached.
        withTimeoutOrNull(25_000) { YouTubeStream.resolve(id) }
    } catch (t: Throwable) {
        Log.w("MainActivity", "prefetch failed for $id: ${t.message}")
        null
    }
    if (media != null) {
        streamCache[id] = media
        Log.i("MainActivity", "prefetched $id (${media.label})")
    }
    // Clear only our own marker; a newer prefetch may hold it.
    if (prefetchingId == id) prefetchingId = null
}
