/*
 * Serializable message: a required type string plus optional payload fields that default to null
 * or false when absent.
 */
package io.r3al.ytkaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class ClientMessage(
  val type: String,
  val song: Song? = null,
  val queueId: String? = null,
  val listId: String? = null,
  val name: String? = null,
  val videoId: String? = null,
  val shuffle: Boolean = false
)
