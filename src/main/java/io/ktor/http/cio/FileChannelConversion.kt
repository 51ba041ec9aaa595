package io.ktor.http.cio

import `j$`.nio.channels.DesugarChannels
import java.io.FileOutputStream
import java.nio.channels.FileChannel

/**
 * Converts the [FileChannel] of a [FileOutputStream] through [DesugarChannels].
 */
object FileChannelConversion {
    @JvmStatic
    fun toFileChannel(stream: FileOutputStream): FileChannel = DesugarChannels.convertMaybeLegacyFileChannelFromLibrary(stream.channel)
}
