package com.altevel.player

import android.content.SharedPreferences

internal fun checkSelfHealingRestart(
    activity: MainActivity,
    prefs: SharedPreferences,
    selfHealing: androidx.compose.runtime.MutableState<SelfHealingState>
) {
    // Only a pending restart (action RESTART_AUTUMN_PLAYER with result "RESTARTING") is marked
    // "COMPLETED" with history saved. Any other state is left untouched.
    if (playerSelfHealingValue(selfHealing).lastAction == SelfHealingAction.RESTART_AUTUMN_PLAYER.wireValue &&
        playerSelfHealingValue(selfHealing).lastResult == "RESTARTING"
    ) {
        activity.updateSelfHealing(
            prefs = prefs,
            selfHealing = selfHealing,
            value = playerSelfHealingValue(selfHealing).copy(lastResult = "COMPLETED"),
            saveHistory = true
        )
    }
}
