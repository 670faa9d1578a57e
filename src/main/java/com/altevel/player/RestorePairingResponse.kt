/*
 * Recovers pairing against the server base, using the current recovery value held in state.
 */
package com.altevel.player

import androidx.compose.runtime.MutableState

internal suspend fun restorePairingResponse(
    activity: MainActivity,
    base: String,
    recovery: MutableState<String>
): PlayerResponse {
    return activity.recoverPairing(base, recovery.value)
}
