// Stand-in for NewPipe Extractor (not served by the registries here): only the members that
// YouTubeStream and NewPipeClient call. It extracts nothing; see stream/StreamInfo.kt.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    @Volatile var downloader: Downloader? = null
        private set

    fun init(d: Downloader) {
        downloader = d
    }
}

class StreamingService(val name: String)

object ServiceList {
    @JvmField val YouTube = StreamingService("YouTube")
}

enum class MediaFormat { MPEG_4, M4A }
