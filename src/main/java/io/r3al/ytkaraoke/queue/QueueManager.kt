package io.r3al.ytkaraoke.queue

import android.content.Context
import android.content.SharedPreferences
import io.r3al.ytkaraoke.model.QueueState
import io.r3al.ytkaraoke.model.Song
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Central, in-memory holder for the karaoke queue. State is exposed as
 * StateFlows so observers re-render automatically.
 *
 * The queue is snapshotted to SharedPreferences (see [init]) so it is
 * restored on relaunch.
 */
object QueueManager {

    /** Playback operations that can be requested of the player. */
    enum class Control { PLAY, PAUSE, RESTART, STOP, SKIP }

    /**
     * Defaults let a stored blob that lacks a field still decode.
     */
    @Serializable
    private data class Persisted(
        val nowPlaying: Song? = null,
        val upNext: List<Song> = emptyList(),
        val counter: Int = 0,
    )

    private val lock = Any()
    private val counter = AtomicInteger(0)
    private var nowPlaying: Song? = null
    private val upNext = ArrayDeque<Song>()
    private var paused = false
    private var countdown = 0
    private var score = 0

    // Backing store for persistence; null until init() has run.
    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var lastPersisted: String? = null
    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow(QueueState())
    val state: StateFlow<QueueState> = _state.asStateFlow()

    // No replay: commands are only delivered to current collectors.
    // Extra capacity 8 absorbs rapid repeats of the same button.
    private val _controls = MutableSharedFlow<Control>(extraBufferCapacity = 8)
    val controls: SharedFlow<Control> = _controls.asSharedFlow()

    /** Restore the previously persisted queue (if any). Idempotent. */
    fun init(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Set before decoding, so an unreadable blob is simply overwritten by the next persist.
        prefs = p
        val saved = p.getString(KEY_STATE, null) ?: return
        val restored = try {
            json.decodeFromString<Persisted>(saved)
        } catch (_: Exception) {
            return // corrupt/old schema — start fresh
        }
        synchronized(lock) {
            nowPlaying = restored.nowPlaying
            upNext.clear(); upNext.addAll(restored.upNext)
            counter.set(restored.counter)
            // Don't resume a song (or a stale countdown) on relaunch.
            paused = false
            countdown = 0
        }
        emit()
    }

    private fun persist() {
        val p = prefs ?: return
        val snap = synchronized(lock) {
            Persisted(nowPlaying = nowPlaying, upNext = upNext.toList(), counter = counter.get())
        }
        val text = json.encodeToString(snap)
        // Only the queue is persisted, so score, pause and countdown changes produce identical
        // text and skip the write.
        if (text == lastPersisted) return
        lastPersisted = text
        p.edit().putString(KEY_STATE, text).apply()
    }

    /** Fire a playback command at whatever is currently playing. */
    fun control(command: Control) {
        // The command is lost when eight are already buffered for a slow collector, or when
        // nothing is collecting.
        _controls.tryEmit(command)
    }

    /** Mirror the player's play/pause state. */
    fun setPaused(value: Boolean) {
        // An unchanged value returns before emit, so no redundant state is published or written.
        synchronized(lock) { if (paused == value) return; paused = value }
        emit()
    }

    /** Mirror the countdown (seconds; 0 = not counting). */
    fun setCountdown(seconds: Int) {
        synchronized(lock) { if (countdown == seconds) return; countdown = seconds }
        emit()
    }

    /** Mirror the current score. */
    fun setScore(value: Int) {
        synchronized(lock) { if (score == value) return; score = value }
        emit()
    }

    fun add(song: Song): Song {
        // The counter is atomic, so ids stay unique without the lock. It is restored in init, so
        // ids keep rising across relaunches: a saved counter of 4 makes the next id "q5".
        val tagged = song.copy(queueId = "q" + counter.incrementAndGet())
        synchronized(lock) {
            if (nowPlaying == null) nowPlaying = tagged else upNext.addLast(tagged)
        }
        emit()
        return tagged
    }

    fun advance() {
        synchronized(lock) {
            // An empty upNext leaves nothing playing rather than failing.
            nowPlaying = if (upNext.isEmpty()) null else upNext.removeFirst()
            paused = false; countdown = 0; score = 0
        }
        emit()
    }

    fun remove(queueId: String) {
        // Only upNext is searched; the song now playing leaves through advance().
        synchronized(lock) { upNext.removeAll { it.queueId == queueId } }
        emit()
    }

    fun clear() {
        synchronized(lock) {
            nowPlaying = null; upNext.clear(); paused = false; countdown = 0; score = 0
        }
        emit()
    }

    private fun emit() {
        // Copied, published and persisted under the lock, so observers never see a half-applied
        // change and an older snapshot never overwrites a newer one.
        synchronized(lock) {
            val snapshot = QueueState(
                nowPlaying = nowPlaying,
                upNext = upNext.toList(),
                paused = paused,
                countdown = countdown,
                score = score,
            )
            _state.value = snapshot
            persist()
        }
    }

    private const val PREFS = "karaoke_queue"
    private const val KEY_STATE = "state"
}
