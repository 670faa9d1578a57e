/*
 * Resets playback telemetry to a fresh state. Its status is LOADING when the current index points
 * at a playlist item and IDLE when the index is out of range.
 */
package com.altevel.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun updatePlaybackTelemetryState(
    items: MutableState<List<PlaylistItem>>,
    itemIndex: MutableIntState,
    playbackTelemetry: MutableState<PlaybackTelemetry>
) {
    MainActivity.writeTelemetry(
        playbackTelemetry,
        PlaybackTelemetry(
            status = if (MainActivity.readPlaylist(items).getOrNull(MainActivity.readIndex(itemIndex)) == null) {
                "IDLE"
            } else {
                "LOADING"
            }
        )
    )
}
