package com.altevel.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The onEnded callback of playback: carries the playlist and index state holders that
 * VideoPlaybackListener checks before it advances, and moves on to the next item, wrapping back to
 * the first.
 */
class PlaylistAdvanceCallback(
    val playlist: MutableState<List<PlaylistItem>>,
    val currentIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val size = MainActivity.readPlaylist(playlist).size
        if (size > 0) MainActivity.writeIndex(currentIndex, (MainActivity.readIndex(currentIndex) + 1) % size)
    }
}
