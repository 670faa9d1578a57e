/*
 * Forwards ExoPlayer state changes, playing changes and errors to a telemetry callback, and
 * handles the end of playback. Both callbacks are read through Compose State on every event, so
 * the newest lambda runs without the listener being registered again. The last error text is kept
 * in playbackError and sent with each telemetry snapshot.
 */
package com.altevel.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VideoPlaybackListener(
    private val activity: MainActivity,
    private val player: ExoPlayer,
    private val item: PlaylistItem,
    private val telemetryCallback: State<(PlaybackTelemetry) -> Unit>,
    private val playbackError: MutableState<String>,
    private val endedCallback: State<() -> Unit>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        telemetryCallback.value
            .invoke(activity.videoTelemetry(player, item, playbackError.value))
        if (playbackState == Player.STATE_ENDED) onActiveContentEnded()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        telemetryCallback.value
            .invoke(activity.videoTelemetry(player, item, playbackError.value))
    }

    override fun onPlayerError(error: PlaybackException) {
        // Keeps at most 500 characters of the message, or a fixed text when the message is null,
        // and stores it before reporting.
        playbackError.value = error.message?.take(500) ?: "Video playback failed"
        telemetryCallback.value
            .invoke(activity.videoTelemetry(player, item, playbackError.value))
    }

    private fun onActiveContentEnded() {
        val callback = endedCallback.value
        // For a playlist advance callback, this acts only when this listener's item is still the
        // current entry and the player has really ended, so a listener left over from an earlier
        // item returns without advancing.
        if (callback is PlaylistAdvanceCallback) {
            val playlist = callback.playlist.value
            val size = playlist.size
            if (size == 0) return
            val index = callback.currentIndex.intValue
            if (index < 0 || index >= size) return
            val current = playlist[index]
            if (current.mediaId != item.mediaId || current.url != item.url) return
            if (player.playbackState != Player.STATE_ENDED) return
            // A single-item playlist loops in place instead of advancing
            if (size == 1) {
                player.seekTo(0)
                player.play()
                return
            }
        }
        // Reached for any other callback type, or for a playlist that has two or more items.
        callback.invoke()
    }
}
