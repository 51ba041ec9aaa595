package io.r3al.ytkaraoke

import android.widget.ImageView

import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.util.ThumbnailLoader

/** Loads the song's thumbnail into the row's image view if one loaded. */
suspend fun bindThumbnail(song: Song, thumb: ImageView) {
    // When loading yields null, the view keeps whatever image it had.
    ThumbnailLoader.load(song.thumbnail)?.let { thumb.setImageBitmap(it) }
}
