/*
 * Builds a diagnostics JSON by reading the current values of the playlist, index, telemetry and
 * orientation state holders and passing them to diagnosticsSnapshot.
 */
package com.altevel.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * An index outside the playlist gives a null current item through getOrNull instead of throwing.
 */
internal suspend fun MainActivity.completedDiagnostics(
    items: MutableState<List<PlaylistItem>>,
    itemIndex: MutableIntState,
    playbackTelemetry: MutableState<PlaybackTelemetry>,
    screenOrientation: MutableState<String>
): JSONObject = diagnosticsSnapshot(
    currentItem = items.value.getOrNull(itemIndex.intValue),
    playlistItemCount = items.value.size,
    telemetry = playbackTelemetry.value,
    orientation = screenOrientation.value
)
