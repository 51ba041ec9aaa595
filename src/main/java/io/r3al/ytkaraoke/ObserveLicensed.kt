package io.r3al.ytkaraoke

import io.r3al.ytkaraoke.license.LicenseManager
import io.r3al.ytkaraoke.queue.QueueManager

/** Re-renders the current queue state whenever the license state changes. */
suspend fun MainActivity.observeLicensed() {
    // The license value itself is ignored, and render reads the latest queue state.
    LicenseManager.licensed.collect { render(QueueManager.state.value) }
}
