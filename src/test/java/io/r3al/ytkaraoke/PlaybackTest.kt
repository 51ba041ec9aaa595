/*
 * Plays songs through MainActivity's player against the Invidious server at standIn.url, and
 * checks the TV's overlays, QueueManager's state and PlaybackLog's text. start() stores the
 * controller so tearDown destroys the activity even when an assertion fails. Playback, prefetching
 * and the countdown move on the main looper and on other threads, so each step is awaited with
 * waitFor, which runs the looper in 50 ms steps until the condition holds.
 */
package io.r3al.ytkaraoke

import android.view.View
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import io.r3al.ytkaraoke.TestSupport.standIn
import io.r3al.ytkaraoke.TestSupport.startApp
import io.r3al.ytkaraoke.TestSupport.waitFor
import io.r3al.ytkaraoke.lists.PlaylistManager
import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.queue.QueueManager
import io.r3al.ytkaraoke.queue.QueueManager.Control
import io.r3al.ytkaraoke.util.PlaybackLog
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * These ids and titles are requested from the Invidious server that startApp points the app
     * at.
     */
    private val moonlight = Song("kv0000000A1", "Moonlight Avenue (Karaoke Version)")
    private val paperBoats = Song("kv0000000B2", "Paper Boats on the River (Karaoke Version)")
    private var app: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        app?.destroy()
    }

    private fun start(): MainActivity = startApp().also { app = it }.get()

    /**
     * A song counts as playing only when the queue names it and the player has reached
     * STATE_READY, so a song that is merely loaded is not enough.
     */
    private fun MainActivity.playing(song: Song) =
        QueueManager.state.value.nowPlaying?.videoId == song.videoId && player.playbackState == Player.STATE_READY

    @Test
    fun songPlaysThenCountsDownIntoTheNextAndIdlesAtTheEnd() {
        val activity = start()
        QueueManager.add(moonlight)
        QueueManager.add(paperBoats)
        waitFor("the first song to play") { activity.playing(moonlight) }
        // The media item's URI shows which stream was chosen: the 1080 video path for this id on
        // the server at standIn.url.
        assertEquals(
            "${standIn.url}/videoplayback/kv0000000A1/video-1080",
            activity.player.currentMediaItem?.localConfiguration?.uri.toString(),
        )
        // The whole log is the assertion message, so a failure shows what was written; the line
        // names queue id q1, the curly-quoted title, the id, the resolution and the formats.
        assertTrue(PlaybackLog.read(), PlaybackLog.read().contains("start q1 \u201c${moonlight.title}\u201d [kv0000000A1] 1080p mp4+m4a (invidious)"))
        // The label reads position / duration, so this waits until two seconds of the 40-second
        // song have played.
        waitFor("progress") { activity.binding.timeLabel.text.startsWith("0:02 / 0:40") }
        // While one song plays, the next one's stream is fetched ahead into streamCache, keyed by
        // video id.
        waitFor("the next song to be prefetched") { activity.streamCache.containsKey(paperBoats.videoId) }

        // Seeking to 100 ms before the end makes the song finish almost at once; the countdown
        // overlay must then name the next song with a countdown between 1 and 5.
        activity.player.seekTo(activity.player.duration - 100)
        waitFor("the countdown") { activity.binding.countdownOverlay.visibility == View.VISIBLE }
        assertEquals(paperBoats.title, activity.binding.countdownNext.text.toString())
        assertTrue(QueueManager.state.value.countdown in 1..5)
        waitFor("the next song to play") { activity.playing(paperBoats) }
        assertEquals(View.GONE, activity.binding.countdownOverlay.visibility)

        // With nothing left to play, the end of the second song clears nowPlaying and brings up
        // the idle screen.
        activity.player.seekTo(activity.player.duration - 100)
        waitFor("the idle screen") { activity.binding.idleOverlay.visibility == View.VISIBLE }
        assertEquals(null, QueueManager.state.value.nowPlaying)
    }

    @Test
    fun unavailableSongIsMarkedAndSkippedAtOnce() {
        val activity = start()
        // This id is not known to the server, so the song is expected to be marked unavailable in
        // PlaylistManager and skipped without retries.
        QueueManager.add(Song("gone0000000", "Not in the catalogue"))
        QueueManager.add(moonlight)
        waitFor("the skip to the next song") { activity.playing(moonlight) }
        assertTrue(PlaylistManager.state.value.unavailable.contains("gone0000000"))
        assertTrue(PlaybackLog.read().contains("skipping q1 (unavailable)"))
    }

    @Test
    fun failingStreamIsRetriedThenSkipped() {
        // An Invidious whose stream URLs all fail.
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Requests under /api/v1/videos/ get 200 with one 360p format whose relative URL /gone.mp4
        // then gets 404 like every other path; -1 as the length sends headers with no body.
        broken.createContext("/") { ex ->
            val found = ex.requestURI.path.startsWith("/api/v1/videos/")
            val body = """{"formatStreams":[{"url":"/gone.mp4","type":"video/mp4","resolution":"360p"}]}""".toByteArray()
            ex.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            ex.responseBody.use { if (found) it.write(body) }
        }
        broken.start()
        try {
            val activity = start()
            // Set after start(), which pointed it at standIn.url, so the songs added next are
            // looked up on the broken server.
            System.setProperty("invidious.url", "http://127.0.0.1:${broken.address.port}")
            QueueManager.add(moonlight)
            QueueManager.add(paperBoats)
            // attempts counts retries of the current song, and reaches 1 after the first player
            // error.
            waitFor("the first retry") { activity.attempts == 1 }
            // Three retries come before the skip, so this wait allows 60 s instead of the default
            // 15 s.
            waitFor("the skip", 60_000) { QueueManager.state.value.nowPlaying?.videoId == paperBoats.videoId }
            val log = PlaybackLog.read()
            // One first try plus 3 retries gives 4 player-error lines for q1, and the skip resets
            // attempts to 0.
            assertEquals(log, 4, log.lines().count { it.contains("error on q1") && it.contains("player error") })
            assertTrue(log, log.contains("skipping q1 after 3 retries"))
            assertEquals(0, activity.attempts)
        } finally {
            broken.stop(0)
        }
    }

    @Test
    fun controlsFromRemotesAndTheControlBar() {
        val activity = start()
        QueueManager.add(moonlight)
        QueueManager.add(paperBoats)
        // Waiting past 1000 ms lets the RESTART check below see the position fall back under 1000
        // ms.
        waitFor("playback") { activity.playing(moonlight) && activity.player.currentPosition > 1000 }

        // PAUSE and PLAY are mirrored into both QueueManager's paused flag and the player's
        // playWhenReady.
        QueueManager.control(Control.PAUSE)
        waitFor("pause") { QueueManager.state.value.paused }
        assertFalse(activity.player.playWhenReady)
        QueueManager.control(Control.PLAY)
        waitFor("play") { !QueueManager.state.value.paused }
        assertTrue(activity.player.playWhenReady)

        // RESTART seeks back to the start and keeps playing rather than pausing.
        QueueManager.control(Control.RESTART)
        waitFor("restart") { activity.player.currentPosition < 1000 }
        assertTrue(activity.player.playWhenReady)

        waitFor("more playback") { activity.player.currentPosition > 1000 }
        // STOP differs from PAUSE: the state is paused and the position also returns to 0.
        QueueManager.control(Control.STOP)
        waitFor("stop") { QueueManager.state.value.paused && activity.player.currentPosition == 0L }

        activity.binding.playPauseButton.performClick()
        waitFor("play from the control bar") { activity.player.playWhenReady }
        // The control bar's next button and Control.SKIP both advance the queue; skipping the last
        // song leaves nowPlaying null.
        activity.binding.nextButton.performClick()
        waitFor("skip from the control bar") { activity.playing(paperBoats) }
        QueueManager.control(Control.SKIP)
        waitFor("skip") { QueueManager.state.value.nowPlaying == null }
    }

    @Test
    fun queueIsRestoredOnRelaunchAndItsSongLoadsAgain() {
        start()
        QueueManager.add(moonlight)
        QueueManager.add(paperBoats)
        // The adds above are saved, so destroying the activity loses only what is held in memory.
        app!!.destroy()
        val activity = start() // forgets the queue in memory, then restores it in onCreate
        // The restored queue keeps its queue ids, q1 playing and q2 waiting.
        assertEquals(listOf("q1", "q2"), (listOf(QueueManager.state.value.nowPlaying!!) + QueueManager.state.value.upNext).map { it.queueId })
        waitFor("the restored song to play") { activity.playing(moonlight) }
        // The counter is restored too, so the next add gets q3 rather than reusing q1.
        assertEquals("q3", QueueManager.add(moonlight).queueId)
    }
}
