// The start's host code, run by the README's start command and not by the tests: the Invidious
// stand-in, then MainActivity under Robolectric (the host here) on a TV-sized screen, with the
// Bluetooth permissions granted as the user would, running until stopped and printing the app's
// log. The TV screen is written to a PNG file (screen.png, default target/tv-screen.png) whenever
// it changes.
package io.r3al.ytkaraoke

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import invidious.InvidiousStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        ShadowLog.stream = System.out // the app's log lines
        val standIn = InvidiousStandIn(port = (System.getProperty("standin.port") ?: "8090").toInt()).start()
        System.setProperty("invidious.url", standIn.url)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val png = File(System.getProperty("screen.png") ?: "target/tv-screen.png")
        println("App started: phone remote on http://localhost:8080/, TV screen in $png")
        var last: ByteArray? = null
        while (true) {
            repeat(5) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            if (!bytes.contentEquals(last)) png.writeBytes(bytes)
            last = bytes
        }
    }
}
