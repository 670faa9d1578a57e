/*
 * Feeds the selected playlist item and playback telemetry into one shared RendererHealth, and lets
 * self-healing policy calls check that health first. A template error, once set, masks media
 * health until it is cleared with null or blank text. Both record methods work the same way: a
 * local failure is recorded, a verified renderer counts as a success, and otherwise the state
 * comes back unchanged.
 */
package com.altevel.player;

import android.os.SystemClock;

public final class HealingBridge {
    static final RendererHealth health = new RendererHealth();
    // Error reported by the template host; takes precedence over media health.
    private static volatile String templateError = "";

    private HealingBridge() {}

    public static void select(PlaylistItem item) {
        if (item == null) {
            // A null item is still reported as a selection, with empty identity and type.
            health.select("", "", SystemClock.elapsedRealtime());
            return;
        }
        // Identity joins media id, sha256 and URL with '|', so a change to any one of them gives a
        // different string.
        health.select(item.getMediaId() + "|" + item.getSha256() + "|" + item.getUrl(),
                item.getType(), SystemClock.elapsedRealtime());
    }

    public static void observe(PlaybackTelemetry telemetry) {
        if (telemetry != null) health.observe(telemetry.getStatus(), telemetry.getPositionMs(),
                telemetry.getDurationMs(), telemetry.getError(), SystemClock.elapsedRealtime());
    }

    public static void templateError(String value) {
        // Null becomes empty and surrounding whitespace is trimmed, so a blank message clears the
        // error.
        templateError = value == null ? "" : value.trim();
    }

    private static String localFailure(long now) {
        String template = templateError;
        return template.length() > 0 ? "TEMPLATE_RENDER_ERROR: " + template : health.failure(now);
    }

    public static SelfHealingState recordFailure(SelfHealingPolicy policy, SelfHealingState state,
            String message, long now) {
        // Health checks use the monotonic clock, while now is passed only to the policy.
        long monotonic = SystemClock.elapsedRealtime();
        String local = localFailure(monotonic);
        if (local.length() > 0) return policy.recordFailure(state, local, now);
        return health.verified(monotonic) ? policy.recordSuccess(state, now) : state;
    }

    public static SelfHealingState recordSuccess(SelfHealingPolicy policy, SelfHealingState state,
            long now) {
        long monotonic = SystemClock.elapsedRealtime();
        String local = localFailure(monotonic);
        if (local.length() > 0) return policy.recordFailure(state, local, now);
        return health.verified(monotonic) ? policy.recordSuccess(state, now) : state;
    }

    public static SelfHealingAction nextAction(SelfHealingPolicy policy, SelfHealingState state,
            long now) {
        // A null result means no local failure, so the policy is not asked for an action.
        return localFailure(SystemClock.elapsedRealtime()).length() == 0
                ? null : policy.nextAction(state, now);
    }
}
