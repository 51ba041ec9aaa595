/*
 * Serializable lists snapshot whose type defaults to "lists"; both lists default to empty when
 * omitted.
 */
package io.r3al.ytkaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class ListsState(
  val type: String = "lists",
  val lists: List<SongList> = emptyList(),
  val unavailable: List<String> = emptyList()
)
