/*
 * Talks to the HTTP and WebSocket server that MainActivity opens on port 8080, using OkHttp from
 * the test thread while the activity runs. call() sends a GET, or a POST when a body is given, and
 * returns the status with the raw bytes; text() decodes those bytes as a string. The licence is
 * switched on through setLicensed rather than with a real key, and the tests check what the server
 * and the TV show on each side of that switch.
 */
package io.r3al.ytkaraoke

import android.view.View
import io.r3al.ytkaraoke.TestSupport.setLicensed
import io.r3al.ytkaraoke.TestSupport.startApp
import io.r3al.ytkaraoke.license.LicenseManager
import io.r3al.ytkaraoke.queue.QueueManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val client = OkHttpClient()
    /**
     * JUnit makes a new instance for each test, so every test starts its own app here, and
     * tearDown destroys it.
     */
    private val app: ActivityController<MainActivity> = startApp()

    @After
    fun tearDown() {
        app.destroy()
    }

    private fun call(path: String, body: String? = null): Pair<Int, ByteArray> {
        val request = Request.Builder().url("http://127.0.0.1:8080$path")
        if (body != null) request.post(body.toRequestBody())
        // use closes the response once its status and body have been read.
        return client.newCall(request.build()).execute().use { it.code to it.body!!.bytes() }
    }

    private fun text(path: String, body: String? = null) = call(path, body).let { it.first to String(it.second) }

    @Test
    fun licenceGateOnThePhone() {
        // While unlicensed, both / and /index.html serve the activation page instead of the
        // remote.
        assertTrue(text("/").second.contains("<title>Activate YT Karaoke</title>"))
        assertTrue(text("/index.html").second.contains("<title>Activate YT Karaoke</title>"))
        // A refused key still gets status 200, with ok false in the body, and the licence stays
        // off.
        assertEquals(200 to """{"ok":false}""", text("/activate", "not-a-key"))
        assertFalse(LicenseManager.licensed.value)
        // Other routes such as search answer 403 with the text UNLICENSED until a licence is set.
        assertEquals(403 to "UNLICENSED", text("/search?q=moon"))
        val info = text("/activate-info").second
        assertEquals("""{"deviceCode":"${LicenseManager.deviceCode}","licensed":false}""", info)

        setLicensed(true) // as an accepted key would
        // The TV hides its overlay after the licence flow changes, on the main looper, so this is
        // waited for rather than asserted.
        TestSupport.waitFor("the TV's licence overlay to go") { app.get().binding.licenseOverlay.visibility == View.GONE }
        assertTrue(text("/").second.contains("<title>YT Karaoke remote</title>"))
        val (status, found) = text("/search?q=moonlight+karaoke")
        assertEquals(200, status)
        // The query matches the karaoke version kv0000000A1 but not kv0000000F6, which SearchTest
        // shows is the official video.
        assertTrue(found, found.contains("\"videoId\":\"kv0000000A1\"") && !found.contains("kv0000000F6"))
    }

    @Test
    fun webSocketGetsTheSnapshotAndDrivesTheQueue() {
        setLicensed(true)
        // OkHttp calls the listener on its own thread, so messages pass through a blocking queue;
        // a failure is queued as text and shows up in the assertion rather than as a wait that
        // runs out.
        val messages = LinkedBlockingQueue<String>()
        val socket = client.newWebSocket(
            Request.Builder().url("ws://127.0.0.1:8080/ws").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    messages.put(text)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    messages.put("failure: $t")
                }
            },
        )
        try {
            // On connecting, the server sends the queue state first and the lists second, in that
            // order.
            assertTrue(messages.poll(10, TimeUnit.SECONDS)!!.startsWith("""{"type":"state","nowPlaying":null"""))
            assertTrue(messages.poll(10, TimeUnit.SECONDS)!!.startsWith("""{"type":"lists","lists":[]"""))
            // The socket's add queues the song; with an empty queue it becomes nowPlaying as q1,
            // and a new state message follows.
            socket.send("""{"type":"add","song":{"videoId":"kv0000000C3","title":"Neon Summer Nights (Karaoke)"}}""")
            val event = messages.poll(10, TimeUnit.SECONDS)!!
            assertTrue(event, event.startsWith("""{"type":"state","nowPlaying":{"videoId":"kv0000000C3""""))
            assertEquals("q1", QueueManager.state.value.nowPlaying?.queueId)
        } finally {
            socket.close(1000, null)
        }
    }

    @Test
    fun qrCodeAndPlaybackLog() {
        val (status, png) = call("/qr?data=http://tv.local:8080")
        assertEquals(200, status)
        // Bytes are signed in Kotlin, so masking with 0xFF turns the first one into 0x89 before it
        // is compared with "PNG" after it.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xFF })
        // Before anything has played, the log route returns a placeholder line.
        assertEquals(200 to "(no playback events yet)\n", text("/debug/log"))
    }

    @Test
    fun tvActivateButtonRefusesABadKey() {
        val activity = app.get()
        activity.binding.licenseKeyInput.setText("MEUCIQ-not-a-signature")
        // A malformed key typed on the TV is refused with a status line, the licence stays off and
        // the overlay stays up.
        activity.binding.licenseActivateButton.performClick()
        assertEquals("That key was refused. Check it and try again.", activity.binding.licenseStatus.text.toString())
        assertFalse(LicenseManager.licensed.value)
        assertEquals(View.VISIBLE, activity.binding.licenseOverlay.visibility)
    }
}
