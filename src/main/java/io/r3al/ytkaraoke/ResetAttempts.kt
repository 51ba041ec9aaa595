package io.r3al.ytkaraoke

import androidx.media3.common.Player

import kotlinx.coroutines.delay

/** Reset error-retry budget once playback is still ready a minute later. */
suspend fun MainActivity.resetAttemptsAfterDelay() {
    delay(60_000)
    // If playback isn't ready after the minute, the count stays.
    if (player.playbackState == Player.STATE_READY) attempts = 0
}
