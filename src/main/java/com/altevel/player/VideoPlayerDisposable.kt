/*
 * Cleanup for a video player effect: it detaches the listener first and then releases the player,
 * so the listener gets no events during or after the release.
 */
package com.altevel.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoPlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
