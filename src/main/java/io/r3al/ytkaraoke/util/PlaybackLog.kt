package io.r3al.ytkaraoke.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent playback log. Each entry is mirrored to logcat and appended as a timestamped line to
 * a small file in app-private storage.
 */
object PlaybackLog {
    private const val TAG = "PlaybackLog"
    private const val FILE_NAME = "playback.log"
    private const val MAX_BYTES = 256 * 1024

    @Volatile
    private var file: File? = null
    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe, so it is used only under lock.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    fun init(context: Context) {
        // Only the first init sets the file; until then log writes to logcat only.
        if (file == null) file = File(context.applicationContext.filesDir, FILE_NAME)
    }

    /** Append a one-line entry (also mirrored to logcat). */
    fun log(message: String) {
        Log.i(TAG, message)
        val target = file ?: return
        synchronized(lock) {
            try {
                target.appendText("${stamp.format(Date())}  $message\n")
                if (target.length() > MAX_BYTES) {
                    // Keep the most recent half so the log stays bounded.
                    val text = target.readText()
                    // Dropping up to the next newline removes the cut first line; a 300 KB file
                    // shrinks to about 150 KB.
                    target.writeText(text.substring(text.length / 2).substringAfter('\n'))
                }
            } catch (e: Exception) {
                // A failed write drops the entry; log never throws.
                Log.w(TAG, "could not write playback log", e)
            }
        }
    }

    /** Current log contents (empty string if nothing logged yet). */
    fun read(): String = synchronized(lock) {
        try {
            val target = file?.takeIf { it.exists() } ?: return ""
            target.readText()
        } catch (e: Exception) {
            ""
        }
    }
}
