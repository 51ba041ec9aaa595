/*
 * Connects remote clients to the queue, playlist and license singletons. `request` answers
 * path-based calls with a `Reply`, gating search behind the license. `handleMessage` decodes
 * client text into a `ClientMessage` and forwards it to `QueueManager` or `PlaylistManager`.
 * `snapshot` gives the current state once, and `events` emits each later change, so reading
 * `snapshot` before collecting `events` yields full state followed by updates.
 */
package io.r3al.ytkaraoke.server

import android.util.Log
import io.r3al.ytkaraoke.license.LicenseManager
import io.r3al.ytkaraoke.lists.PlaylistManager
import io.r3al.ytkaraoke.model.ClientMessage
import io.r3al.ytkaraoke.model.ListsState
import io.r3al.ytkaraoke.model.QueueState
import io.r3al.ytkaraoke.model.SearchResponse
import io.r3al.ytkaraoke.queue.QueueManager
import io.r3al.ytkaraoke.search.YouTubeSearch
import io.r3al.ytkaraoke.util.PlaybackLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object RemoteApi {
  private const val TAG = "RemoteApi"

  /**
   * encodeDefaults keeps fields that hold default values in the output, and ignoreUnknownKeys lets
   * messages with extra fields still decode.
   */
  val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
  }

  class Reply(val status: Int, val type: String, val text: String)
  private fun ok(text: String) = Reply(200, "application/json", text)
  /**
   * Only /search uses this, so an unlicensed device can still reach /activate and /activate-info.
   */
  private val unlicensed = Reply(403, "text/plain", "UNLICENSED")

  // state changes after the current value, serialized for connected clients
  val events: Flow<String> = merge(
    QueueManager.state.drop(1).map { json.encodeToString<QueueState>(it) },
    PlaylistManager.state.drop(1).map { json.encodeToString<ListsState>(it) }
  )

  /**
   * Paths not matched here return null, leaving the caller to answer them.
   */
  suspend fun request(path: String, query: Map<String, String>, body: String): Reply? = when (path) {
    "/search" -> if (!LicenseManager.licensed.value) unlicensed else {
      val q = query["q"].orEmpty()
      // A missing q searches for the empty string; any Throwable becomes a 500 whose text carries
      // the exception class and message.
      try { ok(json.encodeToString(SearchResponse(q, YouTubeSearch.search(q)))) }
      catch (e: Throwable) { Log.e(TAG, "search failed for '$q'", e); Reply(500, "text/plain", "SEARCH_ERROR: ${e.javaClass.name}: ${e.message}") }
    }
    "/activate" -> {
      val activated = LicenseManager.tryActivate(body)
      if (activated) Log.i(TAG, "license activated for ${LicenseManager.deviceCode}")
      // The boolean is spliced into raw JSON, giving {"ok":true} or {"ok":false}.
      ok("""{"ok":$activated}""")
    }
    "/activate-info" -> ok("""{"deviceCode":"${LicenseManager.deviceCode}","licensed":${LicenseManager.licensed.value}}""")
    else -> null
  }

  fun snapshot(): List<String> = listOf(
    json.encodeToString<QueueState>(QueueManager.state.value),
    json.encodeToString<ListsState>(PlaylistManager.state.value),
  )

  fun handleMessage(text: String, client: String) {
    // Until licensed every message is dropped, and text that fails to decode is logged and
    // ignored.
    if (!LicenseManager.licensed.value) return
    val msg = try { json.decodeFromString<ClientMessage>(text) } catch (e: Exception) {
      Log.w(TAG, "bad remote message: $text", e)
      return
    }
    // Only these commands reach the playback log, with the queue id when present and the current
    // song if one is playing.
    if (msg.type in setOf("skip", "stop", "pause", "restart", "clear", "remove", "list_play")) {
      val np = QueueManager.state.value.nowPlaying
      PlaybackLog.log("phone $client pressed ${msg.type}${msg.queueId?.let { " ($it)" } ?: ""}" +
        if (np != null) " \u2014 now playing ${np.queueId} \u201c${np.title}\u201d" else "")
    }
    // Unknown types do nothing, and so do commands whose required fields are null; list_create
    // passes song even when it is null.
    when (msg.type) {
      "play" -> QueueManager.control(QueueManager.Control.PLAY)
      "skip" -> QueueManager.control(QueueManager.Control.SKIP)
      "stop" -> QueueManager.control(QueueManager.Control.STOP)
      "pause" -> QueueManager.control(QueueManager.Control.PAUSE)
      "restart" -> QueueManager.control(QueueManager.Control.RESTART)
      "add" -> msg.song?.let { QueueManager.add(it) }
      "remove" -> msg.queueId?.let { QueueManager.remove(it) }
      "clear" -> QueueManager.clear()
      "list_create" -> msg.name?.let { PlaylistManager.create(it, msg.song) }
      "list_rename" -> if (msg.listId != null && msg.name != null) PlaylistManager.rename(msg.listId, msg.name)
      "list_add" -> if (msg.listId != null && msg.song != null) PlaylistManager.add(msg.listId, msg.song)
      "list_remove" -> if (msg.listId != null && msg.videoId != null) PlaylistManager.remove(msg.listId, msg.videoId)
      "list_delete" -> msg.listId?.let { PlaylistManager.delete(it) }
      "list_play" -> msg.listId?.let { PlaylistManager.play(it, msg.shuffle) }
    }
  }
}
