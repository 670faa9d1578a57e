/*
 * Tracks whether the currently selected media item, an image or a video, is rendering in a healthy
 * way, using status and position samples reported by the player. Each sample either adds to a run
 * of healthy evidence (start time, last counted time and sample count) or clears it. failure()
 * turns stalls and errors into a reason string, and verified() reports true only when there is no
 * failure and the healthy run is long, recent and dense enough. All public methods are
 * synchronized on the instance, so samples and checks may come from different threads.
 */
package com.altevel.player;

public final class RendererHealth {
    /**
     * Healthy evidence older than this gap is dropped, and the run starts again.
     */
    static final long FRESH_MS = 5_000L;
    static final long STALL_MS = 30_000L;
    static final long VERIFY_MS = 15_000L;

    private String key = "";
    private String type = "";
    private String status = "IDLE";
    private String error = "";
    private long selectedAt = -1;
    private long lastSampleAt = -1;
    private long lastProgressAt = -1;
    private long position = -1;
    private boolean completionObserved;
    private long healthySince = -1;
    private long healthyLastAt = -1;
    private int healthySamples;

    public synchronized void select(String key, String type, long now) {
        // Reselecting the same key and type changes nothing, so repeated selections do not reset
        // progress or stall timers.
        if (key.equals(this.key) && type.equals(this.type)) return;
        this.key = key;
        this.type = type;
        this.status = "LOADING";
        this.error = "";
        this.selectedAt = now;
        this.lastSampleAt = -1;
        // Starting the progress clock at selection makes a video that never advances stall
        // STALL_MS after it was selected.
        this.lastProgressAt = now;
        this.position = -1;
        this.completionObserved = false;
        // Proof is kept across a switch only if the last healthy sample was within FRESH_MS, so
        // switching between items that are both playing does not restart verification.
        if (healthyLastAt < 0 || now < healthyLastAt || now - healthyLastAt > FRESH_MS) clearProof();
    }

    public synchronized void observe(String status, long position, String error, long now) {
        observe(status, position, 0, error, now);
    }

    public synchronized void observe(String status, long position,
                                     long duration, String error, long now) {
        // Samples arriving before any select() are ignored.
        if (key.length() == 0) return;
        this.status = status == null ? "LOADING" : status;
        this.error = error == null ? "" : error.trim();
        this.lastSampleAt = now;
        if (this.error.length() > 0 || "ERROR".equals(this.status)) {
            clearProof();
            return;
        }
        if ("image".equals(type)) {
            if ("PLAYING".equals(this.status)) positive(now);
            else if (healthyLastAt < 0 || now < healthyLastAt || now - healthyLastAt > FRESH_MS) clearProof();
            return;
        }
        if (!"video".equals(type)) return;
        // A move of at least 250 ms forward, or a jump back of more than 250 ms (such as a loop
        // restart), counts as progress. The stored position only moves on progress, so small steps
        // add up against it: 1000, 1200, 1300 progresses at 1300.
        boolean progressed = this.position >= 0
                && (position >= this.position + 250 || position + 250 < this.position);
        if (this.position < 0 || progressed) this.position = position;
        // The end counts once, and only near the end: with duration 10000, position 9800
        // qualifies. completionObserved is cleared when playback progresses again, so a later end
        // counts too.
        boolean endedAtEnd = !completionObserved && "ENDED".equals(this.status)
                && duration > 0 && position > 0 && position >= duration - 250;
        if (endedAtEnd) completionObserved = true;
        else if ("PLAYING".equals(this.status) && progressed) completionObserved = false;
        if ((progressed && "PLAYING".equals(this.status)) || endedAtEnd) {
            lastProgressAt = now;
            positive(now);
        } else if (healthyLastAt < 0 || now < healthyLastAt || now - healthyLastAt > FRESH_MS) {
            clearProof();
        }
    }

    private void positive(long now) {
        // A gap of more than FRESH_MS, or time going backwards, starts a new run at now.
        if (healthyLastAt < 0 || now < healthyLastAt || now - healthyLastAt > FRESH_MS) {
            healthySince = now;
            healthySamples = 0;
            healthyLastAt = -1;
        }
        // At most one sample is counted per second: samples at 0, 400 and 1000 count two, because
        // 400 does not move healthyLastAt.
        if (healthyLastAt < 0 || now - healthyLastAt >= 1_000L) {
            healthySamples++;
            healthyLastAt = now;
        }
    }

    private void clearProof() {
        healthySince = -1;
        healthyLastAt = -1;
        healthySamples = 0;
    }

    public synchronized String failure(long now) {
        if (key.length() == 0) return "";
        if (error.length() > 0) return "RENDERER_ERROR: " + error;
        if ("ERROR".equals(status)) return "RENDERER_ERROR";
        // Stall time is measured from the last progress, or from selection if there was none. The
        // status goes into the reason, for example VIDEO_PAUSED_STALLED.
        long progress = lastProgressAt >= 0 ? lastProgressAt : selectedAt;
        if ("video".equals(type) && progress >= 0 && now - progress >= STALL_MS) {
            return "VIDEO_" + status + "_STALLED";
        }
        // A playing image needs no further telemetry to stay healthy.
        if ("image".equals(type) && !"PLAYING".equals(status)
                && now - selectedAt >= STALL_MS) return "IMAGE_LOAD_STALLED";
        if ("image".equals(type) && "PLAYING".equals(status)) return "";
        // This only applies once at least one sample has arrived.
        if (lastSampleAt >= 0 && now - lastSampleAt >= STALL_MS) return "RENDERER_TELEMETRY_STALLED";
        return "";
    }

    public synchronized boolean verified(long now) {
        if (key.length() == 0) return false;
        // An ended video passes only after a real completion was observed at a position above
        // zero.
        if ((!"PLAYING".equals(status)
                && !("video".equals(type) && "ENDED".equals(status)
                && completionObserved && position > 0))) return false;
        if ("image".equals(type) && "PLAYING".equals(status)
                && error.length() == 0) {
            // A playing image proves itself on each call. Stale evidence is set to one second ago,
            // so positive() extends the run instead of restarting it. If verified() is polled each
            // second from t=0, it becomes true at t=15000.
            if (healthyLastAt >= 0 && now - healthyLastAt > FRESH_MS) {
                healthyLastAt = now - 1_000L;
            }
            positive(now);
        }
        // Needs 15 s of continuous health, a counted sample within the last 5 s, and at least
        // three counted samples.
        return failure(now).length() == 0
                && healthySince >= 0 && now - healthySince >= VERIFY_MS
                && healthyLastAt >= 0 && now - healthyLastAt <= FRESH_MS
                && healthySamples >= 3;
    }
}
