package com.altevel.player

import androidx.compose.runtime.MutableState

/** Reports a command result to the server, wrapping any failure in a Result. */
internal fun runPostCommandLifecycle(
    activity: MainActivity,
    base: String,
    result: RuntimeCommandResult,
    token: MutableState<String>,
): Result<Unit> {
    // Any throwable from the post becomes a failed Result instead of propagating.
    return runCatching { activity.postCommandLifecycle(base, token.value, result) }
}
