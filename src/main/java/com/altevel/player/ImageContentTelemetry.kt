/*
 * Drives an image item's timed display from the elapsed clock, reporting its status, position and
 * error as playback telemetry about once a second until the item's duration passes, then
 * signalling the end.
 */
package com.altevel.player

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun imageContentTelemetry(
    scope: CoroutineScope,
    item: PlaylistItem,
    onTelemetry: (PlaybackTelemetry) -> Unit,
    onEnded: () -> Unit,
    imageStatus: MutableState<String>,
    imageError: MutableState<String>
) {
    // Durations under one second become one second, so 0 gives 1000 ms.
    val durationMs = item.durationSeconds.coerceAtLeast(1L) * 1_000L
    val startedAt = SystemClock.elapsedRealtime()
    while (scope.isActive) {
        // The position is clamped, so it never exceeds the duration.
        val positionMs = (SystemClock.elapsedRealtime() - startedAt).coerceIn(0L, durationMs)
        onTelemetry(
            PlaybackTelemetry(
                status = MainActivity.readImageStatus(imageStatus),
                positionMs = positionMs,
                durationMs = durationMs,
                error = MainActivity.readImageError(imageError)
            )
        )
        if (positionMs >= durationMs) break
        // Sleeps at most a second, and less near the end: with 400 ms left it sleeps 400 ms.
        delay(minOf(1_000L, durationMs - positionMs))
    }
    onEnded()
}
