package io.r3al.ytkaraoke.search

import io.r3al.ytkaraoke.model.Song

/** YouTube search for the TV and the phone remote; Invidious is its only back end. */
object YouTubeSearch {
    suspend fun search(query: String): List<Song> = Invidious.search(query)
}
