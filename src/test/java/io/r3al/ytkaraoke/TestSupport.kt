package io.r3al.ytkaraoke

import android.os.Looper
import invidious.InvidiousStandIn
import io.r3al.ytkaraoke.license.LicenseManager
import io.r3al.ytkaraoke.lists.PlaylistManager
import io.r3al.ytkaraoke.queue.QueueManager
import io.r3al.ytkaraoke.util.PlaybackLog
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app's singletons outlive a test; these reset them the way a new process would find them. */
object TestSupport {
    val standIn: InvidiousStandIn by lazy { InvidiousStandIn().start() }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    fun setLicensed(value: Boolean) {
        (field(LicenseManager, "_licensed").get(null) as MutableStateFlow<Boolean>).value = value
    }

    /** Forgets what the singletons hold in memory, as after a restart; saved state stays saved. */
    fun relaunch() {
        for (owner in listOf(QueueManager, PlaylistManager, LicenseManager)) field(owner, "prefs").set(null, null)
        field(QueueManager, "lastPersisted").set(null, null)
        field(PlaybackLog, "file").set(null, null)
        QueueManager.clear() // not persisted: prefs is unset
        field(PlaylistManager, "lists").get(null).let { (it as MutableList<*>).clear() }
        field(PlaylistManager, "unavailable").get(null).let { (it as MutableSet<*>).clear() }
        field(PlaylistManager, "counter").setInt(null, 0)
        field(PlaylistManager, "_state").get(null).let { (it as MutableStateFlow<Any>).value = io.r3al.ytkaraoke.model.ListsState() }
        (field(QueueManager, "counter").get(null) as java.util.concurrent.atomic.AtomicInteger).set(0)
    }

    /** A fresh start of MainActivity, with Invidious pointed at the stand-in. */
    fun startApp(): ActivityController<MainActivity> {
        System.setProperty("invidious.url", standIn.url)
        relaunch()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the main looper (and the clock) until [done] holds, while other threads work. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
