/*
 * Serializable queue snapshot; every field has a default, so QueueState() gives an empty, unpaused
 * state tagged "state".
 */
package io.r3al.ytkaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class QueueState(
    val type: String = "state",
    val nowPlaying: Song? = null,
    val upNext: List<Song> = emptyList(),
    val paused: Boolean = false,
    val countdown: Int = 0,
    val score: Int = 0
)
