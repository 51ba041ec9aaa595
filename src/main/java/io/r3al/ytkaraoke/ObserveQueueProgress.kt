/*
 * Refreshes progress every 500 ms forever; the loop ends only when its coroutine is cancelled
 * during delay.
 */
package io.r3al.ytkaraoke

import kotlinx.coroutines.delay

suspend fun MainActivity.observeQueueProgress() {
    while (true) {
        updateProgress()
        delay(500)
    }
}
