/*
 * Exercises the TV's search panel, with its on-screen keyboard, result rows, karaoke toggle and
 * status line, against Invidious at standIn.url, and tests ThumbnailLoader against a local
 * HttpServer. start() licenses the app and opens the panel, so each test begins with the keyboard
 * shown. Keys and rows are found by walking the view tree, which ties the helpers to the current
 * layout. GraphicsMode NATIVE lets Bitmap really encode and decode PNG data.
 */
package io.r3al.ytkaraoke

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.r3al.ytkaraoke.TestSupport.setLicensed
import io.r3al.ytkaraoke.TestSupport.startApp
import io.r3al.ytkaraoke.TestSupport.waitFor
import io.r3al.ytkaraoke.queue.QueueManager
import io.r3al.ytkaraoke.ui.OnScreenKeyboard
import io.r3al.ytkaraoke.util.ThumbnailLoader
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {
    private var app: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        app?.destroy()
    }

    private fun start(): MainActivity = startApp().also { app = it }.get().also {
        setLicensed(true)
        it.binding.searchButton.performClick()
    }

    /**
     * Walks the tree depth first and collects every TextView leaf, so keys are found by label
     * whichever row they sit in.
     */
    private fun View.keys(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).keys() } else listOfNotNull(this as? TextView)

    /**
     * first throws if no key carries the label, which fails the test.
     */
    private fun MainActivity.press(vararg labels: String) = labels.forEach { label ->
        binding.keyboard.keys().first { it.text == label }.performClick()
    }

    /**
     * Each result row is a LinearLayout whose second child is another LinearLayout with the title
     * TextView first; a layout change breaks these casts.
     */
    private fun MainActivity.rowTitles() = (0 until binding.searchResults.childCount).map {
        ((binding.searchResults.getChildAt(it) as LinearLayout).getChildAt(1) as LinearLayout).getChildAt(0).let { t -> (t as TextView).text.toString() }
    }

    private fun MainActivity.status() = binding.searchStatus.text.toString()

    @Test
    fun typingOnTheKeyboardSearchesAndAChosenRowIsQueued() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.binding.searchPanel.visibility)
        // The keys type lowercase: "moox", then backspace drops the "x", and "N" gives "moon".
        activity.press("M", "O", "O", "X", "⌫", "N")
        assertEquals("moon", activity.binding.searchInput.text.toString())
        activity.press("🔍")
        waitFor("results") { activity.binding.searchResults.childCount > 0 }
        // With the karaoke toggle on, only the karaoke version matches, and the keyboard is hidden
        // once results show.
        assertEquals(listOf("Moonlight Avenue (Karaoke Version)"), activity.rowTitles())
        assertEquals(View.GONE, activity.binding.keyboard.visibility)

        activity.binding.karaokeToggle.performClick() // off: the plain query matches the official video too
        activity.press("🔍")
        waitFor("more results") { activity.binding.searchResults.childCount == 2 }

        // The second row is the official video kv0000000F6; with an empty queue, clicking it makes
        // it nowPlaying at once.
        activity.binding.searchResults.getChildAt(1).performClick()
        assertEquals("kv0000000F6", QueueManager.state.value.nowPlaying?.videoId)
        assertEquals("Queued \u201cMoonlight Avenue (Official Video)\u201d", activity.status())

        activity.binding.keyboardSizeToggle.performClick()
        assertEquals(OnScreenKeyboard.Size.LARGE, activity.keyboard.size)
        val density = activity.resources.displayMetrics.density
        // The large keyboard widens the panel to 520 dp, which is converted to pixels with the
        // screen density.
        assertEquals((520 * density).toInt(), activity.binding.searchPanel.layoutParams.width)
    }

    @Test
    fun statusLinesForAnEmptyQueryNoResultsAndAFailure() {
        val activity = start()
        activity.press("🔍")
        // An empty query only sets a prompt on the status line.
        assertEquals("Type a song or an artist first", activity.status())

        activity.press("Z", "Z", "🔍")
        // "zz" matches nothing, which gives a status line of its own rather than an empty list
        // with no status.
        waitFor("no results") { activity.status() == "No results" }

        System.setProperty("invidious.url", "http://127.0.0.1:9") // nothing listens there
        activity.press("🔍")
        waitFor("the failure") { activity.status() == "Search failed — try again" }
        // CLR empties the input field.
        activity.press("CLR")
        assertEquals("", activity.binding.searchInput.text.toString())
    }

    @Test
    fun thumbnailLoaderDecodesAGoodImageAndNotABrokenOne() {
        // Encodes a real 8 by 6 PNG, so the width the loader reports can be checked.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/good.png") png else "not an image".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val good = runBlocking { ThumbnailLoader.load("$base/good.png") }
            assertEquals(8, good?.width)
            // A body that cannot be decoded and an empty URL both give null rather than an
            // exception.
            assertNull(runBlocking { ThumbnailLoader.load("$base/broken.png") })
            assertNull(runBlocking { ThumbnailLoader.load("") })
        } finally {
            server.stop(0)
        }
    }
}
