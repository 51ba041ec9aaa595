package io.r3al.ytkaraoke

import android.util.Log

import io.r3al.ytkaraoke.search.YouTubeSearch

/**
 * Run the search and render the results, reporting failures and empty
 * results through the search status line.
 */
suspend fun MainActivity.runTvSearch(effective: String, trimmed: String) {
    val results = try {
        YouTubeSearch.search(effective)
    } catch (t: Throwable) {
        Log.w("MainActivity", "tv search failed for '$trimmed'", t)
        null
    }
    // Null means the search threw; empty means it ran and matched nothing.
    if (results == null) {
        setSearchStatus("Search failed — try again")
    } else if (results.isEmpty()) {
        setSearchStatus("No results")
    } else {
        setSearchStatus(null)
        renderSearchResults(results)
        setKeyboardVisible(false)
        // Focus the first result; does nothing if no row was rendered.
        binding.searchResults.getChildAt(0)?.requestFocus()
    }
}
