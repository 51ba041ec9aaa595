/*
 * Starting the app shows the licence overlay on the TV and serves /activate-info on port 8080
 * right away. The response is read with URL.readText on the test thread, and only its ending is
 * checked: the licensed flag, not the device code before it.
 */
package io.r3al.ytkaraoke

import android.view.View
import io.r3al.ytkaraoke.TestSupport.startApp
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithTheLicenceOverlayAndTheServer() {
        val app = startApp()
        try {
            assertEquals(View.VISIBLE, app.get().binding.licenseOverlay.visibility)
            val info = URL("http://127.0.0.1:8080/activate-info").readText()
            assertTrue(info, info.endsWith("\"licensed\":false}"))
        } finally {
            app.destroy()
        }
    }
}
