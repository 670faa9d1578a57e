/*
 * Snapshot of playback status, position, duration and error text, whose defaults describe an idle
 * player with no error.
 */
package com.altevel.player

data class PlaybackTelemetry(
    val status: String = "IDLE",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val error: String = ""
)
