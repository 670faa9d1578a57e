/*
 * Immutable snapshot of recovery bookkeeping: status, last reason, action and result, attempt and
 * failure counters, and timestamps that default to zero.
 */
package com.altevel.player

data class SelfHealingState(
    val status: String = "HEALTHY",
    val lastReason: String = "",
    val lastAction: String = "",
    val lastResult: String = "",
    val attempts: Int = 0,
    val maxAttempts: Int = SelfHealingPolicy.MAX_ATTEMPTS,
    val consecutiveFailures: Int = 0,
    val nextAttemptAt: Long = 0L,
    val lastActionAt: Long = 0L,
    val lastSuccessAt: Long = 0L,
    val cooldownUntil: Long = 0L
)
