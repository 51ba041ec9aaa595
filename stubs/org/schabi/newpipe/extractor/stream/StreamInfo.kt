// Stand-in for NewPipe Extractor's stream classes (not served by the registries here): only the
// members that YouTubeStream calls. getInfo extracts nothing: it always throws.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

enum class DeliveryMethod { PROGRESSIVE_HTTP }

open class Stream(val content: String, val format: MediaFormat?, val deliveryMethod: DeliveryMethod)

class VideoStream(content: String, format: MediaFormat?, deliveryMethod: DeliveryMethod, val resolution: String) :
    Stream(content, format, deliveryMethod)

class AudioStream(content: String, format: MediaFormat?, deliveryMethod: DeliveryMethod, val averageBitrate: Int) :
    Stream(content, format, deliveryMethod)

class StreamInfo(
    val videoOnlyStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>,
    val videoStreams: List<VideoStream>,
) {
    companion object {
        fun getInfo(service: StreamingService, url: String): StreamInfo =
            throw ContentNotAvailableException("the NewPipe stand-in extracts nothing (${service.name}: $url)")
    }
}
