package io.r3al.ytkaraoke

import io.r3al.ytkaraoke.search.YouTubeStream

/** LRU cache of resolved stream media, holding at most 6 entries. */
internal class StreamCache : LinkedHashMap<String, YouTubeStream.Media>(16, 0.75f, true) {
    /**
     * Access order means the seventh insert evicts the least recently used.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, YouTubeStream.Media>): Boolean = size > 6
}
