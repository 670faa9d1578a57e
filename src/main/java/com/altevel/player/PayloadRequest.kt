/*
 * Assembles the runtime JSON payload by passing the caller's snapshots unchanged to
 * runtimePayload, while the template error, orientation and self-healing state are read from their
 * state holders.
 */
package com.altevel.player

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Each state holder is read once, at call time, so later changes to it do not reach this call's
 * arguments.
 */
internal suspend fun MainActivity.payloadRequest(
    currentItem: PlaylistItem?,
    telemetrySnapshot: PlaybackTelemetry,
    templateSnapshot: DisplayTemplate?,
    templateIsCached: Boolean,
    lastError: String,
    resultSnapshot: List<RuntimeCommandResult>,
    templateError: MutableState<String>,
    screenOrientation: MutableState<String>,
    selfHealing: MutableState<SelfHealingState>
): JSONObject = runtimePayload(
    currentItem = currentItem,
    telemetry = telemetrySnapshot,
    template = templateSnapshot,
    templateCached = templateIsCached,
    templateError = templateError.value,
    orientation = screenOrientation.value,
    lastError = lastError,
    selfHealing = selfHealing.value,
    commandResults = resultSnapshot
)
