package com.altevel.player

internal suspend fun restorePairingResponse(
    activity: MainActivity,
    base: String,
    recovery: androidx.compose.runtime.MutableState<String>
): PlayerResponse {
    // The recovery value is read from state at call time.
    return activity.recoverPairing(base, recovery.value)
}
