/*
 * Exercises playlists end to end: first through the JSON messages a phone would send, then through
 * the TV's lists button, then across a simulated restart. Each test begins from relaunch()
 * (directly or through startApp), which empties the singletons in memory, so list ids start from
 * l1 and the queue starts empty. The helper queued() flattens the queue into one id list,
 * nowPlaying first, so play order and shuffle membership can both be compared against a list's
 * songs.
 */
package io.r3al.ytkaraoke

import android.view.View
import io.r3al.ytkaraoke.TestSupport.relaunch
import io.r3al.ytkaraoke.TestSupport.setLicensed
import io.r3al.ytkaraoke.TestSupport.startApp
import io.r3al.ytkaraoke.TestSupport.waitFor
import io.r3al.ytkaraoke.lists.PlaylistManager
import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.queue.QueueManager
import io.r3al.ytkaraoke.server.RemoteApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * Every message takes the same path as one from a connected remote, through
     * RemoteApi.handleMessage, with a fixed second argument.
     */
    private fun send(json: String) = RemoteApi.handleMessage(json, "test phone")

    private fun song(id: String) = """{"videoId":"$id","title":"Song $id"}"""

    /**
     * With "a" playing and "b" waiting, this gives ["a", "b"], the same order as the list it came
     * from.
     */
    private fun queued() = QueueManager.state.value.let { listOfNotNull(it.nowPlaying) + it.upNext }.map { it.videoId }

    @Test
    fun listsMadeFromThePhoneAndPlayedOnTheTv() {
        val app = startApp()
        try {
            val activity = app.get()
            setLicensed(true)
            send("""{"type":"list_create","name":"Party","song":${song("a")}}""")
            // single() fails the test unless list_create made exactly one list, and this id is
            // used by every later message.
            val id = PlaylistManager.state.value.lists.single().id
            send("""{"type":"list_add","listId":"$id","song":${song("b")}}""")
            send("""{"type":"list_add","listId":"$id","song":${song("c")}}""")
            send("""{"type":"list_rename","listId":"$id","name":"Friday"}""")
            send("""{"type":"list_remove","listId":"$id","videoId":"c"}""")
            // After the rename and the removal of "c", the list keeps the remaining songs in the
            // order they were added.
            val list = PlaylistManager.state.value.lists.single()
            assertEquals("Friday", list.name)
            assertEquals(listOf("a", "b"), list.songs.map { it.videoId })

            send("""{"type":"list_play","listId":"$id"}""")
            assertEquals(listOf("a", "b"), queued())
            QueueManager.clear()
            // Shuffle leaves the order open, so only the set of ids is compared; the clear() calls
            // keep one play from queueing after the songs left by the last.
            send("""{"type":"list_play","listId":"$id","shuffle":true}""")
            assertEquals(setOf("a", "b"), queued().toSet())
            QueueManager.clear()

            // The lists button opens the search panel with one row per saved list, so the single
            // row here is "Friday", and clicking it queues its songs in order.
            activity.binding.listsButton.performClick()
            assertEquals(View.VISIBLE, activity.binding.searchPanel.visibility)
            assertEquals(1, activity.binding.searchResults.childCount)
            activity.binding.searchResults.getChildAt(0).performClick()
            assertEquals(listOf("a", "b"), queued())

            send("""{"type":"list_delete","listId":"$id"}""")
            assertEquals(emptyList<Any>(), PlaylistManager.state.value.lists)
            // The state empties at once, but the TV redraws its rows later on the main looper, so
            // the row count is waited for rather than asserted.
            waitFor("the TV to redraw the lists") { activity.binding.searchResults.childCount == 0 }
        } finally {
            app.destroy()
        }
    }

    @Test
    fun listsAreKeptAcrossARestartAndUnavailableSongsAreLeftOutOfPlay() {
        val context = RuntimeEnvironment.getApplication()
        // Clearing memory before init makes init read only what is saved in preferences.
        relaunch()
        PlaylistManager.init(context)
        PlaylistManager.create("Keep", Song("a", "A"))
        val id = PlaylistManager.state.value.lists.single().id
        PlaylistManager.add(id, Song("gone", "Gone"))
        PlaylistManager.markUnavailable("gone")

        relaunch()
        // Until init runs again, nothing saved has been loaded back into memory.
        assertEquals(emptyList<Any>(), PlaylistManager.state.value.lists)
        PlaylistManager.init(context)
        val before = PlaylistManager.state.value
        assertEquals(listOf("a", "gone"), before.lists.single().songs.map { it.videoId })
        // The unavailable set is saved and restored along with the lists.
        assertEquals(listOf("gone"), before.unavailable)

        PlaylistManager.play(id, false)
        // play leaves out songs marked unavailable, so only "a" is queued even though "gone" is
        // still in the list.
        assertEquals(listOf("a"), queued())
        PlaylistManager.rename("no-such-list", "X")
        PlaylistManager.play("no-such-list", true)
        // An unknown list id changes neither the lists nor the queue, for both rename and play.
        assertEquals(before, PlaylistManager.state.value)
        assertEquals(listOf("a"), queued())
        PlaylistManager.create("Second", null)
        assertEquals("l2", PlaylistManager.state.value.lists.last().id) // ids keep rising after a restart
    }
}
