package io.r3al.ytkaraoke

import io.r3al.ytkaraoke.queue.QueueManager

/** Re-renders whenever the playback queue changes. */
suspend fun MainActivity.observeQueueState() {
    // Each emitted state is rendered in order on this coroutine.
    QueueManager.state.collect { render(it) }
}
