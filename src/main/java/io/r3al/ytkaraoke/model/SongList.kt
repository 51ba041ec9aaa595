/*
 * Serializable named collection of songs; when the songs key is missing, it decodes as an empty
 * list.
 */
package io.r3al.ytkaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class SongList(
    val id: String,
    val name: String,
    val songs: List<Song> = emptyList(),
)
