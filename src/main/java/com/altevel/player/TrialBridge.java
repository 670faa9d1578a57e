/*
 * Enforces a device trial on an Android activity. request() adds hashed device identifiers to
 * heartbeat bodies. response() stores the signed license fields from the server reply in a private
 * preferences file. A per-activity bridge reads that same file every second and draws an overlay.
 * The overlay estimates the current server time from the stored server time, moved forward by the
 * monotonic clock and by the wall clock, and never lets it fall below the last saved estimate. It
 * shows a small corner badge while the trial is active, and a full-screen, touch-consuming notice
 * otherwise.
 */
package com.altevel.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public final class TrialBridge {
    /**
     * Keyed by reference identity, so each Activity object gets its own bridge regardless of
     * equals().
     */
    private static final Map<Activity, TrialBridge> instances = new IdentityHashMap<>();
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences license;
    private TextView overlay;
    private boolean disposed;
    private long lastSaved;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The disposed flag stops a tick that was already dequeued before dispose() removed
            // the pending callbacks.
            if (disposed) return;
            try {
                render();
            } catch (Exception err) {
                // Overlay errors must not stop the periodic tick.
            }
            // Rescheduling after the catch keeps the overlay refreshing every second on the main
            // looper.
            handler.postDelayed(this, 1_000);
        }
    };

    private TrialBridge(Activity activity) {
        this.activity = activity;
        // This is the same preferences file that response() writes, which is how license updates
        // reach render().
        this.license = activity.getSharedPreferences("autumn-trial-license", Context.MODE_PRIVATE);
    }

    public static void install(Activity activity) {
        // A second install for the same activity is ignored, so only one tick loop runs per
        // activity.
        if (instances.containsKey(activity)) return;
        TrialBridge bridge = new TrialBridge(activity);
        instances.put(activity, bridge);
        bridge.handler.post(bridge.tick);
    }

    public static void dispose(Activity activity) {
        TrialBridge bridge = instances.remove(activity);
        if (bridge == null) return;
        bridge.disposed = true;
        // Passing null removes every pending tick posted on this handler.
        bridge.handler.removeCallbacksAndMessages(null);
        if (bridge.overlay != null && bridge.overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) bridge.overlay.getParent()).removeView(bridge.overlay);
        }
    }

    private static String digest(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        for (byte item : bytes) out.append(String.format(Locale.US, "%02x", item & 0xff));
        return out.toString();
    }

    public static void request(Context appContext, String url, JSONObject body) {
        // Bodies sent to any other endpoint are left untouched.
        if (!url.endsWith("/api/player/heartbeat")) return;
        try {
            String androidId = Settings.Secure.getString(
                    appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Reject malformed ids and known shared placeholder values.
            if (androidId == null || !androidId.matches("(?i)[0-9a-f]{16}")
                    || androidId.equalsIgnoreCase("9774d56d682e549c")
                    || androidId.equals("0000000000000000")) return;
            // Only salted SHA-256 hashes of the id are sent. Lowercasing first makes the same id
            // always give the same hash.
            JSONObject identity = new JSONObject()
                    .put("version", 1)
                    .put("androidIdHash", digest("autumn-android-id-v1:"
                            + androidId.toLowerCase(Locale.US)));

            // Only a globally unique unicast MAC is used; locally administered,
            // multicast or all-zero addresses are skipped.
            for (String name : new String[] { "eth0", "wlan0" }) {
                try {
                    // Names are tried in order, eth0 first, and the first qualifying address wins.
                    // If none qualifies, the identity carries only androidIdHash.
                    NetworkInterface network = NetworkInterface.getByName(name);
                    byte[] mac = network == null ? null : network.getHardwareAddress();
                    // Bit 0 of the first octet marks multicast and bit 1 marks locally
                    // administered addresses.
                    if (mac == null || mac.length != 6 || (mac[0] & 0x03) != 0) continue;
                    StringBuilder joined = new StringBuilder();
                    for (byte part : mac) joined.append(String.format(
                            Locale.US, "%02x", part & 0xff));
                    if (!joined.toString().equals("000000000000")) {
                        identity.put("macHash", digest("autumn-mac-v1:" + joined));
                        break;
                    }
                } catch (Exception ignored) {
                    // Try the next known interface name.
                }
            }
            // The identity is attached only after it is fully built, so an exception before this
            // leaves no partial field in the body.
            body.put("trialIdentity", identity);
        } catch (Exception ignored) {
            // Omit identity entirely if an OS-specific value is unavailable.
        }
    }

    static long instant(String value) throws Exception {
        // Requires millisecond precision and a trailing Z. A value without the .SSS part throws. A
        // new formatter is made on each call, so no instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields instead of rolling them over.
        format.setLenient(false);
        return format.parse(value).getTime();
    }

    public static void response(Context appContext, String url, JSONObject body) {
        try {
            JSONObject manifest = body.optJSONObject("manifest");
            // The license is read from a nested manifest when there is one, otherwise from the top
            // level.
            JSONObject source = manifest != null ? manifest : body;
            JSONObject signed = source.optJSONObject("autumnLicense");
            if (signed == null) return;
            SharedPreferences values = appContext.getSharedPreferences(
                    "autumn-trial-license", Context.MODE_PRIVATE);
            if (!"trial".equals(signed.optString("kind"))) {
                // Any kind other than trial erases all stored state, which makes render() hide the
                // overlay.
                values.edit().clear().commit();
                return;
            }
            // Both timestamps are parsed before anything is written, so a parse failure skips the
            // commit entirely.
            long serverTime = instant(signed.getString("serverTime"));
            long expiresAt = instant(signed.getString("expiresAt"));
            // Server time is stored together with the device's elapsed and wall clocks at receipt,
            // so render() can move it forward later. observed is reset to the new server time.
            values.edit()
                    .putBoolean("trial", true)
                    .putBoolean("allowed", signed.optBoolean("allowed", false))
                    .putString("reason", signed.optString("reason"))
                    .putLong("expires", expiresAt)
                    .putLong("server", serverTime)
                    .putLong("elapsed", SystemClock.elapsedRealtime())
                    .putLong("wall", System.currentTimeMillis())
                    .putLong("observed", serverTime)
                    .commit();
        } catch (Exception ignored) {
            // Malformed license data leaves the stored state unchanged.
        }
    }

    private void render() {
        if (!license.getBoolean("trial", false)) {
            if (overlay != null) overlay.setVisibility(View.GONE);
            return;
        }
        long nowElapsed = SystemClock.elapsedRealtime();
        long nowWall = System.currentTimeMillis();
        long savedElapsed = license.getLong("elapsed", 0);
        long savedServer = license.getLong("server", 0);
        // Example: a saved elapsed of 100000 with 160000 now gives server time plus 60000. After a
        // reboot the elapsed clock restarts below the saved value, and the clamp adds zero.
        long elapsedCurrent = savedServer
                + Math.max(0, nowElapsed - savedElapsed);
        // When no wall value is stored, the default makes this delta zero.
        long wallCurrent = savedServer
                + (nowWall - license.getLong("wall", nowWall));
        // Estimated server time never falls behind the last observed value.
        long trustedNow = Math.max(Math.max(elapsedCurrent, wallCurrent),
                license.getLong("observed", savedServer));
        // A reboot or a wall clock set back by more than a minute needs re-verification.
        boolean clockSkew = nowElapsed < savedElapsed || nowWall
                < license.getLong("wall", nowWall) - 60_000;
        // If no expiry is stored it defaults to 0, so the trial is never active.
        boolean active = license.getBoolean("allowed", false) && !clockSkew
                && trustedNow < license.getLong("expires", 0);
        // The estimate is saved at most once a minute, measured on the elapsed clock. lastSaved
        // starts at 0, so the first render saves once the device has been up for more than a
        // minute.
        if (nowElapsed - lastSaved > 60_000) {
            license.edit().putLong("observed", trustedNow).apply();
            lastSaved = nowElapsed;
        }

        // The overlay is created once and added directly to the window's decor view, above the
        // activity's content.
        if (overlay == null) {
            overlay = new TextView(activity);
            overlay.setTextColor(Color.WHITE);
            overlay.setGravity(Gravity.CENTER);
            overlay.setPadding(20, 12, 20, 12);
            overlay.setTextSize(active ? 16 : 25);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay);
        }
        String reason = license.getString("reason", "");
        // Clock skew outranks the server's reason. An unrecognized or empty reason falls through
        // to the trial-ended message.
        String text = active ? "Northvale · Free trial" : clockSkew
                ? "Northvale\nConnect to the internet to verify your trial"
                : reason.equals("DEVICE_TRIAL_USED")
                ? "Northvale\nThis display has already used its free trial.\nSubscribe in your Northvale account to continue."
                : reason.equals("TRIAL_DEVICE_LIMIT")
                ? "Northvale\nThe five-display trial limit has been reached."
                : reason.equals("PLAYER_UPDATE_REQUIRED")
                ? "Northvale\nThis display could not be verified for a free trial.\nContact support@northvale.example"
                : "Northvale\nYour free trial has ended.\nSubscribe in your Northvale account to continue.";
        // An active trial gets a wrap-content badge in the bottom-right corner. Otherwise the
        // overlay fills the whole window.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                active ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : ViewGroup.LayoutParams.MATCH_PARENT,
                active ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : ViewGroup.LayoutParams.MATCH_PARENT,
                active ? (Gravity.BOTTOM | Gravity.RIGHT)
                        : Gravity.CENTER);
        overlay.setLayoutParams(layout);
        overlay.setText(text);
        overlay.setTextSize(active ? 16 : 25);
        overlay.setBackgroundColor(active ? 0xBB482B25 : 0xFF482B25);
        // A clickable full-screen overlay consumes touches, so content underneath cannot be used
        // while the trial is inactive.
        overlay.setClickable(!active);
        overlay.setVisibility(View.VISIBLE);
        // Raising the overlay on every tick keeps it above views that were added after it.
        overlay.bringToFront();
    }
}
