/*
 * Checks QueueManager's rules directly, with no activity: what remove may take out, which calls
 * write the saved queue, and what advance resets. The test writes a marker string into the saved
 * preference and then reads it back, which shows whether a call rewrote the saved queue or left it
 * alone.
 */
package io.r3al.ytkaraoke

import android.content.Context
import io.r3al.ytkaraoke.TestSupport.relaunch
import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.queue.QueueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QueueManagerTest {
    @Test
    fun removeAdvanceAndPersistenceRules() {
        val context = RuntimeEnvironment.getApplication()
        relaunch()
        QueueManager.init(context)
        // The first song added to an empty queue becomes nowPlaying; the second waits in upNext.
        val first = QueueManager.add(Song("a", "A"))
        val second = QueueManager.add(Song("b", "B"))
        QueueManager.remove(first.queueId) // only up-next songs leave through remove
        assertEquals(first, QueueManager.state.value.nowPlaying)
        // Removing the only waiting song leaves upNext empty while nowPlaying stays.
        QueueManager.remove(second.queueId)
        assertEquals(emptyList<Song>(), QueueManager.state.value.upNext)

        // Score, pause and countdown leave the saved queue as it was, so nothing is written.
        val prefs = context.getSharedPreferences("karaoke_queue", Context.MODE_PRIVATE)
        prefs.edit().putString("state", "changed behind its back").commit()
        QueueManager.setScore(7)
        QueueManager.setPaused(true)
        assertEquals("changed behind its back", prefs.getString("state", null))
        QueueManager.advance()
        // advance does write, and with nothing left the saved state holds only the queue id
        // counter, 2 after two adds.
        assertEquals("""{"counter":2}""", prefs.getString("state", null))

        val state = QueueManager.state.value
        assertNull(state.nowPlaying)
        // Moving on also resets the score to 0 and unpauses.
        assertEquals(0, state.score)
        assertFalse(state.paused)
        QueueManager.advance() // on an empty queue
        assertNull(QueueManager.state.value.nowPlaying)
    }
}
