/*
 * Marks a self-healing record COMPLETED when its last action was a player restart still marked
 * RESTARTING, and persists the change through the given preferences.
 */
package com.altevel.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal fun checkSelfHealingRestart(
    activity: MainActivity,
    prefs: SharedPreferences,
    selfHealing: MutableState<SelfHealingState>
) {
    // Both fields must match; any other action or result leaves the state unchanged.
    if (selfHealing.value.lastAction == SelfHealingAction.RESTART_AUTUMN_PLAYER.wireValue &&
        selfHealing.value.lastResult == "RESTARTING"
    ) {
        activity.updateSelfHealing(
            preferences = prefs,
            state = selfHealing,
            next = selfHealing.value.copy(lastResult = "COMPLETED"),
            persist = true
        )
    }
}
