package io.r3al.ytkaraoke

import android.view.View
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithLicenceOverlayAndServer() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            assertEquals(View.VISIBLE, activity.binding.licenseOverlay.visibility)
            val info = URL("http://127.0.0.1:8080/activate-info").readText()
            assertTrue(info, info.contains("\"licensed\":false"))
        } finally {
            controller.destroy()
        }
    }
}
