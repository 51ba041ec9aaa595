package io.r3al.ytkaraoke

import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.queue.QueueManager

import kotlinx.coroutines.delay

/** After [delayMs], drop the cached stream and reload [song] if it is still
 * the one playing. Guarded by queueId so it won't fire for a song you've
 * already replaced. */
suspend fun MainActivity.scheduleRetry(delayMs: Long, song: Song) {
    delay(delayMs)
    val st = QueueManager.state.value
    if (st.nowPlaying?.queueId != song.queueId) return // already moved on — stand down
    // Drop both the cached stream and loadedQueueId so loadCurrent reloads from scratch.
    streamCache.remove(song.videoId)
    loadedQueueId = null
    loadCurrent(st)
}
