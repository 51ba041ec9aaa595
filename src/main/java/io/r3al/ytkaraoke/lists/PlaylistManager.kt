/*
 * Holds the saved song lists and the set of unavailable video ids in memory under one lock. It
 * publishes each change as a copied ListsState through state and saves the same snapshot as JSON
 * in SharedPreferences. Every mutator changes the collections under the lock and then calls
 * changed, which emits and saves while still holding it. Until init has run, prefs is null, so
 * changes are published but not saved. play reads a list under the lock and adds its available
 * songs to QueueManager outside it.
 */
package io.r3al.ytkaraoke.lists

import android.content.Context
import android.content.SharedPreferences
import io.r3al.ytkaraoke.model.ListsState
import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.model.SongList
import io.r3al.ytkaraoke.queue.QueueManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The saved song lists, and the videos known to be unavailable. Kept in SharedPreferences (see
 * [init]) the way QueueManager keeps the queue; unknown list ids change nothing.
 */
object PlaylistManager {

    /**
     * The stored shape. Its defaults let JSON with missing fields decode. The counter is stored so
     * ids made after a restart do not repeat earlier ones.
     */
    @Serializable
    private data class Persisted(
        val lists: List<SongList> = emptyList(),
        val unavailable: List<String> = emptyList(),
        val counter: Int = 0,
    )

    private val lock = Any()
    private val lists = mutableListOf<SongList>()
    /**
     * The linked set ignores duplicate ids and keeps them in the order they were marked.
     */
    private val unavailable = linkedSetOf<String>()
    private var counter = 0

    @Volatile private var prefs: SharedPreferences? = null
    /**
     * Unknown keys in the stored JSON are skipped rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow(ListsState())
    val state: StateFlow<ListsState> = _state.asStateFlow()

    /** Restore the saved lists (if any). Idempotent. */
    fun init(context: Context) {
        // prefs is set before the read, so saving works even when nothing was stored or the stored
        // text does not decode. In that case the lists stay empty until the next change overwrites
        // it.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        val saved = p.getString(KEY_STATE, null) ?: return
        val restored = try {
            json.decodeFromString(Persisted.serializer(), saved)
        } catch (_: Exception) {
            return
        }
        synchronized(lock) {
            lists.clear(); lists.addAll(restored.lists)
            unavailable.clear(); unavailable.addAll(restored.unavailable)
            counter = restored.counter
        }
        emit()
    }

    fun create(name: String, song: Song?) {
        // Example: with counter at 4 the new id is "l5". A null song makes an empty list.
        synchronized(lock) { lists += SongList("l" + ++counter, name, listOfNotNull(song)) }
        changed()
    }

    fun rename(listId: String, name: String) = update(listId) { it.copy(name = name) }

    fun add(listId: String, song: Song) = update(listId) { it.copy(songs = it.songs + song) }

    fun remove(listId: String, videoId: String) =
        update(listId) { list -> list.copy(songs = list.songs.filterNot { it.videoId == videoId }) }

    fun delete(listId: String) {
        // An unknown id returns without saving or emitting.
        synchronized(lock) { if (!lists.removeAll { it.id == listId }) return }
        changed()
    }

    /** Queues the list's songs, shuffled when asked, leaving out those marked unavailable. */
    fun play(listId: String, shuffle: Boolean) {
        val songs = synchronized(lock) {
            val list = lists.find { it.id == listId } ?: return
            // Unavailable songs are filtered under the lock. QueueManager.add is called after the
            // lock is released.
            list.songs.filterNot { it.videoId in unavailable }
        }
        (if (shuffle) songs.shuffled() else songs).forEach { QueueManager.add(it) }
    }

    fun markUnavailable(videoId: String) {
        // Marking an id a second time changes nothing and saves nothing.
        synchronized(lock) { if (!unavailable.add(videoId)) return }
        changed()
    }

    private fun update(listId: String, change: (SongList) -> SongList) {
        synchronized(lock) {
            val i = lists.indexOfFirst { it.id == listId }
            // An unknown id returns before changed, so nothing is saved.
            if (i < 0) return
            lists[i] = change(lists[i])
        }
        changed()
    }

    /** Publishes and persists under the lock, so an older snapshot never overwrites a newer one. */
    private fun changed() {
        synchronized(lock) {
            val snap = emit()
            val saved = Persisted(snap.lists, snap.unavailable, counter)
            // apply writes in the background. Before init, prefs is null and the snapshot is only
            // emitted.
            prefs?.edit()?.putString(KEY_STATE, json.encodeToString(Persisted.serializer(), saved))?.apply()
        }
    }

    private fun emit(): ListsState {
        // The lists are copied, so a snapshot never changes after collectors receive it.
        val snapshot = synchronized(lock) { ListsState(lists = lists.toList(), unavailable = unavailable.toList()) }
        _state.value = snapshot
        return snapshot
    }

    private const val PREFS = "karaoke_lists"
    private const val KEY_STATE = "state"
}
