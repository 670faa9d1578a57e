package com.altevel.player

import androidx.compose.runtime.MutableState

/** Reports that a command was received, wrapping any failure in a Result. */
internal fun runPostReceivedLifecycle(
    activity: MainActivity,
    base: String,
    received: RuntimeCommandResult,
    token: MutableState<String>,
): Result<Unit> {
    // A failed receipt report is returned as a Result, never thrown.
    return runCatching { activity.postCommandLifecycle(base, token.value, received) }
}
