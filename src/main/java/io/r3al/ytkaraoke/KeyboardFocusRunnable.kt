/*
 * Runnable that moves focus to the first key of the activity's keyboard when run.
 */
package io.r3al.ytkaraoke

internal class KeyboardFocusRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.keyboard.focusFirstKey()
    }
}
