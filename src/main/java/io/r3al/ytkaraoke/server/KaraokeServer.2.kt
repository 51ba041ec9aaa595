package io.r3al.ytkaraoke.server

/**
 * File-private, so RemoteApi can declare its own TAG under the same name.
 */
private const val TAG = "KaraokeServer"
