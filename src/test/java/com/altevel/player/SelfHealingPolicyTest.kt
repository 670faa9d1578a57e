/*
 * Checks the pure state transitions of SelfHealingPolicy, with every time passed in as a plain
 * millisecond number. recordFailure folds failures into a SelfHealingState, nextAction reads that
 * state and a time and returns an action or null, and beginAction and finishAction record one
 * attempt. The tests call these in the order the policy expects: record failures, ask for an
 * action, begin it, finish it, then ask again once the backoff has passed.
 */
package com.altevel.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SelfHealingPolicyTest {
    /**
     * Applies recordFailure count times, each with the reason "broken" and the same timestamp; a
     * count of 0 returns the state unchanged.
     */
    private fun failures(count: Int, state: SelfHealingState = SelfHealingState(), now: Long = 1_000L) =
        (1..count).fold(state) { current, _ -> SelfHealingPolicy.recordFailure(current, "broken", now) }

    @Test
    fun actsOnlyFromTheThirdConsecutiveFailure() {
        // Two failures keep the policy observing with no action; the third switches to recovering,
        // offers a sync and keeps the reason.
        assertEquals("OBSERVING", failures(2).status)
        assertNull(SelfHealingPolicy.nextAction(failures(2), 1_000L))
        assertEquals("RECOVERING", failures(3).status)
        assertEquals(SelfHealingAction.SYNC, SelfHealingPolicy.nextAction(failures(3), 1_000L))
        assertEquals("broken", failures(3).lastReason)
    }

    @Test
    fun eachAttemptBacksOffLongerAndEscalates() {
        var state = failures(3)
        // Delays double from 15 s: an attempt at 1 000 schedules 16 000, the one at 16 000
        // schedules 46 000, and the one at 46 000 schedules 106 000.
        val delays = listOf(15_000L, 30_000L, 60_000L)
        val actions = mutableListOf<SelfHealingAction>()
        var now = 1_000L
        for (delay in delays) {
            val action = SelfHealingPolicy.nextAction(state, now)!!
            actions += action
            state = SelfHealingPolicy.beginAction(state, action, now)
            assertEquals(now + delay, state.nextAttemptAt)
            assertEquals(now, state.lastActionAt)
            // One millisecond early gives null, but the next loop pass asks at exactly
            // nextAttemptAt and must get an action.
            assertNull(SelfHealingPolicy.nextAction(state, now + delay - 1))
            state = SelfHealingPolicy.finishAction(state, "COMPLETED", now)
            now += delay
        }
        assertEquals(listOf(SelfHealingAction.SYNC, SelfHealingAction.RELOAD_RUNTIME, SelfHealingAction.RESTART_AUTUMN_PLAYER), actions)
        // After the third action the state is in cooldown, so no fourth escalation follows.
        assertEquals("COOLDOWN", state.status)
    }

    @Test
    fun aCooldownCountsOnlyFailuresAndReopensOnceExpired() {
        val cooling = SelfHealingState(status = "COOLDOWN", attempts = 3, consecutiveFailures = 4, cooldownUntil = 50_000L, nextAttemptAt = 50_000L)
        val during = SelfHealingPolicy.recordFailure(cooling, "still broken", 10_000L)
        // A failure at 10 000, before cooldownUntil, only raises consecutiveFailures from 4 to 5.
        assertEquals(listOf("COOLDOWN", 5, 3, 50_000L), listOf(during.status, during.consecutiveFailures, during.attempts, during.nextAttemptAt))
        assertNull(SelfHealingPolicy.nextAction(during, 10_000L))
        val success = SelfHealingPolicy.recordSuccess(cooling, 10_000L)
        // A success clears the failure count but does not end the cooldown early.
        assertEquals(listOf("COOLDOWN", 0), listOf(success.status, success.consecutiveFailures))
        val reopened = SelfHealingPolicy.recordFailure(cooling, "still broken", 60_000L)
        // At 60 000, past cooldownUntil, the state restarts observing, with this failure counted
        // as the first and cooldownUntil cleared to 0.
        assertEquals(listOf("OBSERVING", 0, 1, 0L), listOf(reopened.status, reopened.attempts, reopened.consecutiveFailures, reopened.cooldownUntil))
    }
}
