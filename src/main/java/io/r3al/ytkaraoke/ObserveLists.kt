package io.r3al.ytkaraoke

import io.r3al.ytkaraoke.lists.PlaylistManager

/** Notifies the activity whenever the saved lists change. */
suspend fun MainActivity.observeLists() {
    // The emitted lists value is unused, and onListsChanged takes no argument.
    PlaylistManager.state.collect { onListsChanged() }
}
