/*
 * Recovery steps, each carrying the string that beginAction records as the last action.
 */
package com.altevel.player

enum class SelfHealingAction(val wireValue: String) {
    SYNC("SYNC"),
    RELOAD_RUNTIME("RELOAD_RUNTIME"),
    RESTART_AUTUMN_PLAYER("RESTART_AUTUMN_PLAYER")
}
