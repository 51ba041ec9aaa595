/*
 * Serializable search result pairing the query string with its song list; both fields are
 * required.
 */
package io.r3al.ytkaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val query: String,
    val results: List<Song>
)
