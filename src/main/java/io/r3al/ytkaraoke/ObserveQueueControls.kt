package io.r3al.ytkaraoke

import io.r3al.ytkaraoke.queue.QueueManager

/** Applies queue control actions as they are emitted. */
suspend fun MainActivity.observeQueueControls() {
    // Controls apply one at a time, so a slow applyControl delays the next.
    QueueManager.controls.collect { applyControl(it) }
}
