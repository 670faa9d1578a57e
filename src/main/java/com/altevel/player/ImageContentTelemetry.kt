package com.altevel.player

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun imageContentTelemetry(
    scope: kotlinx.coroutines.CoroutineScope,
    item: PlaylistItem,
    onTelemetry: (PlaybackTelemetry) -> Unit,
    onEnded: () -> Unit,
    imageStatus: androidx.compose.runtime.MutableState<String>,
    imageError: androidx.compose.runtime.MutableState<String>
) {
    // Zero or negative durations become 1 s. For example, 5 seconds gives 5000 ms.
    val durationMs = item.durationSeconds.coerceAtLeast(1L) * 1_000L
    val startedAt = android.os.SystemClock.elapsedRealtime()
    while (scope.isActive) {
        // Clamped so the reported position never passes the duration.
        val positionMs = (android.os.SystemClock.elapsedRealtime() - startedAt).coerceIn(0L, durationMs)
        onTelemetry(
            PlaybackTelemetry(
                status = MainActivity.readImageStatus(imageStatus),
                positionMs = positionMs,
                durationMs = durationMs,
                error = MainActivity.readImageError(imageError)
            )
        )
        // The last report always carries positionMs equal to durationMs before ending.
        if (positionMs >= durationMs) break
        // Reports about once per second. At 4500 of 5000 ms it waits only 500 ms.
        delay(minOf(1_000L, durationMs - positionMs))
    }
    onEnded()
}
