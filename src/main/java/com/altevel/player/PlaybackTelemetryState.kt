package com.altevel.player

internal fun updatePlaybackTelemetryState(
    items: androidx.compose.runtime.MutableState<List<PlaylistItem>>,
    itemIndex: androidx.compose.runtime.MutableIntState,
    playbackTelemetry: androidx.compose.runtime.MutableState<PlaybackTelemetry>
) {
    // An empty list or an out-of-range index gives "IDLE". Other fields keep their defaults.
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
