/*
 * Runs a self-healing state machine as pure functions that return updated copies of
 * SelfHealingState. Health checks report through recordFailure and recordSuccess. Once three
 * consecutive failures have built up and the backoff time has passed, nextAction chooses a step.
 * The caller runs beginAction before that step and finishAction after it, which moves attempts and
 * backoff forward. When attempts reach the state's maxAttempts, the state enters a 30-minute
 * COOLDOWN.
 */
package com.altevel.player

object SelfHealingPolicy {
    const val FAILURE_THRESHOLD = 3
    const val MAX_ATTEMPTS = 3
    const val COOLDOWN_MS = 30 * 60_000L
    /**
     * Delays after the first, second and third attempts; any higher attempt number reuses the last
     * entry.
     */
    private val backoffMs = longArrayOf(15_000L, 30_000L, 60_000L)

    fun recordFailure(state: SelfHealingState, reason: String, now: Long): SelfHealingState {
        val safeReason = reason.trim().ifEmpty { "Runtime health check failed" }.take(500)
        // During an active cooldown a failure is only counted, and status, attempts and timers
        // stay unchanged until the cooldown ends.
        if (state.status == "COOLDOWN" && now < state.cooldownUntil) {
            return state.copy(
                lastReason = safeReason,
                consecutiveFailures = (state.consecutiveFailures + 1).coerceAtMost(999)
            )
        }
        // Once an exhausted cooldown has expired, start a fresh observation cycle.
        val reopened = if (
            state.attempts < state.maxAttempts ||
            state.cooldownUntil <= 0L ||
            now < state.cooldownUntil
        ) state else state.copy(
            status = "OBSERVING",
            attempts = 0,
            consecutiveFailures = 0,
            nextAttemptAt = 0L,
            cooldownUntil = 0L
        )
        // Example: from zero, the first and second failures leave the state OBSERVING; the third
        // sets RECOVERING and, if no attempt is scheduled yet, makes one due now.
        val failures = (reopened.consecutiveFailures + 1).coerceAtMost(999)
        val recovering = failures >= FAILURE_THRESHOLD
        return reopened.copy(
            status = if (recovering) "RECOVERING" else "OBSERVING",
            lastReason = safeReason,
            consecutiveFailures = failures,
            nextAttemptAt = if (recovering && reopened.nextAttemptAt <= 0L) now else reopened.nextAttemptAt
        )
    }

    fun recordSuccess(state: SelfHealingState, now: Long): SelfHealingState {
        // Inside a cooldown, a success clears the failure count but keeps the cooldown;
        // lastSuccessAt is filled in only if it was unset.
        if (state.status == "COOLDOWN" && now < state.cooldownUntil) {
            return state.copy(
                consecutiveFailures = 0,
                lastSuccessAt = state.lastSuccessAt.takeIf { it > 0L } ?: now
            )
        }
        // An already fully healthy state is returned as is, so repeated successes do not move
        // lastSuccessAt forward.
        if (
            state.status == "HEALTHY" &&
            state.consecutiveFailures == 0 &&
            state.attempts == 0 &&
            state.cooldownUntil == 0L &&
            state.lastSuccessAt > 0L
        ) return state
        return state.copy(
            status = "HEALTHY",
            attempts = 0,
            consecutiveFailures = 0,
            nextAttemptAt = 0L,
            lastSuccessAt = now,
            cooldownUntil = 0L
        )
    }

    fun nextAction(state: SelfHealingState, now: Long): SelfHealingAction? {
        if (state.consecutiveFailures < FAILURE_THRESHOLD || state.status == "COOLDOWN" || now < state.nextAttemptAt) return null
        if (state.attempts >= state.maxAttempts) return null
        // The attempt count picks the step: 0 syncs, 1 reloads the runtime, and 2 or more
        // restarts.
        return when (state.attempts) {
            0 -> SelfHealingAction.SYNC
            1 -> SelfHealingAction.RELOAD_RUNTIME
            else -> SelfHealingAction.RESTART_AUTUMN_PLAYER
        }
    }

    fun beginAction(state: SelfHealingState, action: SelfHealingAction, now: Long): SelfHealingState {
        // Example: attempts goes from 0 to 1 and the next try is set 15 s later; the third attempt
        // waits 60 s.
        val attempts = (state.attempts + 1).coerceAtMost(state.maxAttempts)
        val delay = backoffMs[(attempts - 1).coerceIn(0, backoffMs.lastIndex)]
        return state.copy(status = "RECOVERING", lastAction = action.wireValue, lastResult = "RUNNING", attempts = attempts, nextAttemptAt = now + delay, lastActionAt = now)
    }

    fun finishAction(state: SelfHealingState, result: String, now: Long): SelfHealingState {
        // After the final attempt, the next try moves to the end of the cooldown; otherwise the
        // backoff time set by beginAction stays, and a blank result becomes UNKNOWN.
        val exhausted = state.attempts >= state.maxAttempts
        val cooldownUntil = if (exhausted) now + COOLDOWN_MS else 0L
        return state.copy(
            status = if (exhausted) "COOLDOWN" else "RECOVERING",
            lastResult = result.trim().ifEmpty { "UNKNOWN" }.take(500),
            nextAttemptAt = if (exhausted) cooldownUntil else state.nextAttemptAt,
            cooldownUntil = cooldownUntil
        )
    }
}
