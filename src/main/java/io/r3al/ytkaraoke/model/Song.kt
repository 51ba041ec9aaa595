/*
 * Serializable song record; fields with defaults may be missing from decoded input and then read
 * as empty or zero.
 */
package io.r3al.ytkaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class Song(
    val videoId: String,
    val title: String,
    val channel: String = "",
    val thumbnail: String = "",
    val durationSeconds: Long = 0,
    val addedBy: String = "",
    val queueId: String = "",
)
