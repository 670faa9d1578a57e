/*
 * Shows a full-screen QR pairing screen over an activity until the device stores a token or
 * recovery credential, and pairs the device through an HTTP pairing server. A main-thread tick
 * runs every 750 ms and chooses one of three states: show the dialog, show a small return button
 * in manual-code mode, or hide everything. When no request is in flight and nextRequest has
 * passed, the tick starts the next start or poll request. Requests run one at a time on a single
 * background thread and report their status code and JSON body back on the main thread through
 * Result callbacks. The QR session is kept in a separate preferences file so it survives restarts.
 * A PAIRED reply is saved to the main preferences before the session is dropped, an
 * acknowledgement is sent and the activity is recreated.
 */
package com.altevel.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class QrPairingController {
    /**
     * Delay in ms before the next request after a request that returned 200.
     */
    private static final int POLL_MS = 3000;
    /**
     * Delay after any non-200 result, including network or parse failures, which request reports
     * as code 0.
     */
    private static final int RETRY_MS = 5000;
    /**
     * Keyed by object identity, so each activity instance gets at most one controller; install
     * adds entries and dispose removes them.
     */
    private static final IdentityHashMap<Activity, QrPairingController> INSTANCES = new IdentityHashMap<>();

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread makes the start, poll, cancel and ack calls run in submission order, never
     * overlapping.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    /**
     * Holds only the pending QR session JSON under "session", so it can be wiped without touching
     * the identity stored in prefs.
     */
    private final SharedPreferences pending;
    private String endpoint;
    private String orientation;
    /**
     * The server's start reply plus the added endpoint and orientation; null means a new session
     * must be started.
     */
    private JSONObject session;
    /**
     * A pairing reply that passed validation but whose write to prefs failed; while it is set,
     * tick treats the device as unpaired and retries accept with it.
     */
    private JSONObject unsavedPairing;
    private Dialog dialog;
    private ImageView qr;
    private TextView status;
    private Button orientationButton;
    private Button codeButton;
    private Button returnButton;
    private Bitmap bitmap;
    /**
     * Wall-clock time in ms before which tick starts no request; 0 means start on the next tick.
     */
    private long nextRequest;
    /**
     * True while a request is in flight; it blocks new requests and disables the dialog buttons.
     */
    private boolean busy;
    /**
     * Pairing-code mode chosen by the user: the dialog stays hidden and only the return button is
     * shown.
     */
    private boolean manual;
    /**
     * Lets tick detect the change from paired to unpaired once, so the old mode and session are
     * reset a single time.
     */
    private boolean wasPaired;
    private boolean disposed;

    /**
     * The only place requests start on their own; it reposts itself every 750 ms until it stops.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            // Returning here skips the repost, which ends the loop for good.
            if (disposed || activity.isFinishing() || activity.isDestroyed()) return;
            // A stored identity counts as paired only when no unsaved pairing is waiting to be
            // written.
            boolean paired = hasIdentity() && unsavedPairing == null;
            if (paired) {
                wasPaired = true;
                hide();
            } else {
                // The identity vanished after pairing, so the stale session and manual mode are
                // discarded and a fresh QR will be started.
                if (wasPaired) {
                    wasPaired = false;
                    manual = false;
                    session = null;
                    pending.edit().remove("session").commit();
                }
                if (manual) {
                    showReturnButton();
                } else {
                    show();
                    // An expired QR is hidden right away instead of waiting for the server's 410.
                    if (session != null && session.optLong("expiresAt") <= System.currentTimeMillis() && qr != null) {
                        qr.setVisibility(View.INVISIBLE);
                    }
                    if (!busy && System.currentTimeMillis() >= nextRequest) {
                        // Saving the held pairing reply is retried instead of polling; accept
                        // bypasses request, so nextRequest is pushed out here by hand.
                        if (unsavedPairing != null) {
                            nextRequest = System.currentTimeMillis() + POLL_MS;
                            accept(unsavedPairing);
                        } else {
                            poll();
                        }
                    }
                }
            }
            // Reposted on every pass while alive; dispose clears it with
            // removeCallbacksAndMessages.
            handler.postDelayed(this, 750);
        }
    };

    /**
     * A saved session is restored only if it was created for the same endpoint and both secrets
     * pass validSecret; a parse error leaves session null.
     */
    private QrPairingController(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("autumn", Context.MODE_PRIVATE);
        pending = activity.getSharedPreferences("autumn-qr-setup", Context.MODE_PRIVATE);
        endpoint = prefs.getString("endpoint", "https://api.player-vendor.example");
        if (endpoint == null || endpoint.trim().isEmpty()) endpoint = "https://api.player-vendor.example";
        endpoint = endpoint.trim().replaceAll("/+$", "");
        // Any stored value other than exactly "PORTRAIT" yields LANDSCAPE.
        orientation = "PORTRAIT".equals(prefs.getString("orientation", "")) ? "PORTRAIT" : "LANDSCAPE";
        try {
            String saved = pending.getString("session", "");
            if (!saved.isEmpty()) {
                JSONObject parsed = new JSONObject(saved);
                if (endpoint.equals(parsed.optString("endpoint"))
                        && validSecret(parsed.optString("claimToken"))
                        && validSecret(parsed.optString("pollSecret"))) {
                    session = parsed;
                    // The restored session's orientation wins, so later checks compare against
                    // what the server was told at start.
                    orientation = parsed.optString("orientation", orientation);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * A second call for the same activity does nothing; the first tick is posted at once.
     */
    public static void install(Activity activity) {
        if (INSTANCES.containsKey(activity)) return;
        QrPairingController controller = new QrPairingController(activity);
        INSTANCES.put(activity, controller);
        controller.handler.post(controller.tick);
    }

    /**
     * disposed is set first so results already posted by request return early; then queued ticks
     * are cleared, the UI is closed and the executor stops taking new work.
     */
    public static void dispose(Activity activity) {
        QrPairingController controller = INSTANCES.remove(activity);
        if (controller != null) {
            controller.disposed = true;
            controller.handler.removeCallbacksAndMessages(null);
            controller.hide();
            controller.io.shutdown();
        }
    }

    /**
     * Requires exactly 64 lowercase hex characters; a missing field read with optString gives ""
     * and fails.
     */
    private static boolean validSecret(String value) {
        return value.matches("[a-f0-9]{64}");
    }

    /**
     * Either a device token or a recovery credential in prefs counts as a stored identity.
     */
    private boolean hasIdentity() {
        return !prefs.getString("token", "").isEmpty() || !prefs.getString("recovery", "").isEmpty();
    }

    /**
     * Converts dp to pixels, e.g. 24 dp at density 2.0 gives 48 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(86, 46, 61));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private GradientDrawable rounded(int fill, int stroke, int corners) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(corners));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void styleButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(primary ? Color.WHITE : Color.rgb(86, 46, 61));
        // Secondary buttons use a translucent light fill; both kinds share the same border and 10
        // dp corners.
        button.setBackground(rounded(primary ? Color.rgb(186, 61, 51) : 0xeefffaf3, 0xffdfccc0, 10));
    }

    /**
     * Called on every unpaired, non-manual tick: it always removes the return button but builds
     * the dialog only when none exists.
     */
    private void show() {
        removeReturnButton();
        if (dialog != null) return;
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        FrameLayout root = new FrameLayout(activity);
        ImageView background = new ImageView(activity);
        background.setScaleType(ScaleType.CENTER_CROP);
        // If the background asset is missing, a flat color is used instead.
        try (InputStream input = activity.getAssets().open("autumn/autumn-background-approved.png")) {
            background.setImageDrawable(Drawable.createFromStream(input, null));
        } catch (IOException ignored) {
            background.setBackgroundColor(Color.rgb(241, 229, 213));
        }
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View veil = new View(activity);
        veil.setBackgroundColor(0xe0faeee2);
        root.addView(veil, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The leaves layer sits above the veil and below the card.
        root.addView(new AutumnLeaves(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(24), dp(16), dp(24), dp(16));
        card.setBackground(rounded(0xeefcf7ef, 0xcce8d7d2, 20));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(activity);
        logo.setScaleType(ScaleType.FIT_CENTER);
        try (InputStream input = activity.getAssets().open("autumn/autumn-leaf-logo-official.png")) {
            logo.setImageDrawable(Drawable.createFromStream(input, null));
        } catch (IOException ignored) {}
        header.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView product = text("Autumn", 28);
        product.setPadding(dp(10), 0, 0, 0);
        header.addView(product);
        card.addView(header);
        TextView instruction = text("Connect your screen\nOpen Screen Details in Autumn Admin and choose Scan QR.", 15);
        LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        instructionParams.setMargins(0, dp(8), 0, dp(8));
        card.addView(instruction, instructionParams);
        qr = new ImageView(activity);
        qr.setContentDescription("Autumn pairing QR code");
        qr.setScaleType(ScaleType.FIT_CENTER);
        // The QR side is the smaller of 256 dp and 32% of screen height, e.g. density 2 and height
        // 1080 px give min(512, 346) = 346 px.
        int qrSize = Math.min(dp(256), Math.round(
                activity.getResources().getDisplayMetrics().heightPixels * 0.32f));
        card.addView(qr, new LinearLayout.LayoutParams(qrSize, qrSize));
        status = text("Connecting…", 14);
        card.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));
        orientationButton = new Button(activity);
        orientationButton.setText(orientation.equals("PORTRAIT") ? "Portrait" : "Landscape");
        orientationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancels the current session through cancel(false), whose switchMode flips the
                // orientation so the next session starts with the new value.
                if (!busy) cancel(false);
            }
        });
        styleButton(orientationButton, false);
        card.addView(orientationButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        codeButton = new Button(activity);
        codeButton.setText("Use pairing code");
        codeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // cancel(true) ends the session and enters pairing-code mode.
                if (!busy) cancel(true);
            }
        });
        styleButton(codeButton, true);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        codeParams.topMargin = dp(8);
        card.addView(codeButton, codeParams);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(card);
        // The card is 480 dp wide, capped at screen width minus 32 dp; the ScrollView lets it
        // scroll on short screens.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                Math.min(dp(480), activity.getResources().getDisplayMetrics().widthPixels - dp(32)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        cardParams.setMargins(dp(16), dp(16), dp(16), dp(16));
        root.addView(scroll, cardParams);
        dialog.setContentView(root);
        dialog.show();
        // The window is made to fill the screen and the system bars are hidden in sticky immersive
        // mode.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // A dialog built again after hide redraws the QR of a session that is still held.
        if (session != null) renderSession();
    }

    /**
     * Adds a floating button to the activity's content root; it does nothing if the button already
     * exists or the root is not a FrameLayout.
     */
    private void showReturnButton() {
        if (returnButton != null) return;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return;
        returnButton = new Button(activity);
        returnButton.setText("Connect with QR");
        styleButton(returnButton, true);
        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Leaving manual mode and zeroing nextRequest lets the next tick show the dialog
                // and send a request at once.
                manual = false;
                nextRequest = 0;
                removeReturnButton();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        params.setMargins(dp(16), dp(16), dp(16), dp(16));
        ((FrameLayout) content).addView(returnButton, params);
    }

    private void removeReturnButton() {
        if (returnButton != null && returnButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) returnButton.getParent()).removeView(returnButton);
        }
        returnButton = null;
    }

    /**
     * Clears every dialog view reference, which turns message and renderSession view updates into
     * no-ops, and recycles the QR bitmap; repeat calls change nothing.
     */
    private void hide() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
        qr = null;
        status = null;
        orientationButton = null;
        codeButton = null;
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        removeReturnButton();
    }

    private void message(String value) {
        if (status != null) status.setText(value);
    }

    /**
     * Keeps the busy flag and both dialog buttons in step.
     */
    private void setBusy(boolean value) {
        busy = value;
        if (codeButton != null) codeButton.setEnabled(!value);
        if (orientationButton != null) orientationButton.setEnabled(!value);
    }

    /**
     * Throws if session is null or lacks either secret; every caller catches this.
     */
    private JSONObject credentials() throws Exception {
        return new JSONObject()
                .put("claimToken", session.getString("claimToken"))
                .put("pollSecret", session.getString("pollSecret"));
    }

    /**
     * Accepts only a GIF data URL of at most 200000 characters; any failure keeps the old bitmap
     * and points the user to the pairing code.
     */
    private void renderSession() {
        try {
            String image = session.optString("qrImage");
            if (!image.startsWith("data:image/gif;base64,") || image.length() > 200000) throw new IOException();
            byte[] bytes = android.util.Base64.decode(
                    image.substring(image.indexOf(',') + 1), android.util.Base64.DEFAULT);
            Bitmap next = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (next == null) throw new IOException();
            // The old bitmap is recycled only after the new one has decoded.
            if (bitmap != null) bitmap.recycle();
            bitmap = next;
            if (qr != null) {
                qr.setImageBitmap(bitmap);
                // For a session that has already expired, the image is set but kept invisible.
                qr.setVisibility(session.optLong("expiresAt") > System.currentTimeMillis()
                        ? View.VISIBLE : View.INVISIBLE);
            }
            message("Scan this QR and confirm the screen in Admin.");
        } catch (Exception ignored) {
            message("QR image unavailable. You can use the pairing code.");
        }
    }

    /**
     * With no session it calls "start" and stores the reply; with one it calls "poll" with the two
     * secrets. Results return on the main thread through request.
     */
    private void poll() {
        try {
            if (session == null) {
                request("start", new JSONObject()
                        .put("platform", "ANDROID")
                        .put("orientation", orientation)
                        .put("playerVersion", "1.2.0"),
                        new Result() {
                            public void done(JSONObject body, int code) {
                                if (code != 200) {
                                    message("Connection unavailable. Retrying…");
                                    return;
                                }
                                try {
                                    // Uses the same check as the constructor's restore, so a
                                    // session saved here can be reloaded later.
                                    if (!validSecret(body.optString("claimToken"))
                                            || !validSecret(body.optString("pollSecret"))) throw new IOException();
                                    // Tagging with endpoint and orientation lets the constructor
                                    // match the session on restore.
                                    body.put("endpoint", endpoint).put("orientation", orientation);
                                    // The session is held in memory only after it is saved; a
                                    // failed commit leaves session null, so a later tick starts
                                    // again.
                                    if (!pending.edit().putString("session", body.toString()).commit()) {
                                        message("Unable to save QR session. Retrying…");
                                        return;
                                    }
                                    session = body;
                                    renderSession();
                                } catch (Exception e) {
                                    message("Unable to create QR session. Retrying…");
                                }
                            }
                        });
            } else {
                request("poll", credentials(), new Result() {
                    public void done(JSONObject body, int code) {
                        if (code == 200 && "PAIRED".equals(body.optString("status"))) {
                            accept(body);
                        } else if (code == 410) {
                            session = null;
                            pending.edit().remove("session").commit();
                            if (qr != null) qr.setVisibility(View.INVISIBLE);
                            message("Refreshing QR…");
                            // Overrides the RETRY_MS delay that request set just before this
                            // callback, so the next tick starts a fresh session.
                            nextRequest = 0;
                        } else if (code != 200) {
                            // The session is kept, and the request is retried after RETRY_MS.
                            message("Connection interrupted. Your QR session is preserved.");
                        } else {
                            message("Scan this QR and confirm the screen in Admin.");
                        }
                    }
                });
            }
        } catch (Exception ignored) {
            // Building the request body failed, so the tick waits RETRY_MS before trying again.
            nextRequest = System.currentTimeMillis() + RETRY_MS;
        }
    }

    /**
     * Asks the server to drop the session before changing mode; a session that was paired in the
     * meantime is accepted instead.
     */
    private void cancel(final boolean useCode) {
        if (session == null) {
            switchMode(useCode);
            return;
        }
        try {
            request("cancel", credentials(), new Result() {
                public void done(JSONObject body, int code) {
                    if (code == 200 && "PAIRED".equals(body.optString("status"))) {
                        accept(body);
                    } else if (code == 200 || code == 410) {
                        session = null;
                        pending.edit().remove("session").commit();
                        switchMode(useCode);
                    } else {
                        // Session and mode stay unchanged, so the user can press the button again.
                        message("Connection interrupted. Retry before switching setup mode.");
                    }
                }
            });
        } catch (Exception ignored) {
            // Reached when credentials() throws.
            message("Connection interrupted. Retry.");
        }
    }

    /**
     * Code mode keeps the orientation, while the QR path flips it, e.g. LANDSCAPE becomes
     * PORTRAIT; hide plus nextRequest 0 makes the next tick build a fresh dialog and start a new
     * session.
     */
    private void switchMode(boolean nextManual) {
        manual = nextManual;
        if (!nextManual) orientation = orientation.equals("PORTRAIT") ? "LANDSCAPE" : "PORTRAIT";
        hide();
        nextRequest = 0;
    }

    private void accept(final JSONObject body) {
        // Already paired with nothing left to save, so the screen is only closed.
        if (hasIdentity() && unsavedPairing == null) {
            hide();
            return;
        }
        try {
            // A missing field, a failed check, or a host activity without a public
            // autumnCacheQrResponse(String, JSONObject) throws into the catch below, leaving prefs
            // untouched.
            String deviceToken = body.getString("deviceToken");
            String recovery = body.getJSONObject("pairing").getString("recoveryCredential");
            JSONObject receivedScreen = body.getJSONObject("screen");
            String receivedOrientation = receivedScreen.getString("orientation");
            // Rejects empty credentials, an orientation other than the one this player requested,
            // or a screen not marked ANDROID.
            if (deviceToken.isEmpty() || recovery.isEmpty() || !orientation.equals(receivedOrientation)
                    || !"ANDROID".equals(receivedScreen.optString("playerPlatform"))) throw new IOException();
            // Hand the pairing response to the host activity before storing the credentials.
            activity.getClass()
                    .getMethod("autumnCacheQrResponse", String.class, JSONObject.class)
                    .invoke(activity, endpoint, body);
            // Marked unsaved before the write, so if commit fails, tick keeps the device unpaired
            // and retries this same reply.
            unsavedPairing = body;
            if (!prefs.edit()
                    .putString("endpoint", endpoint)
                    .putString("token", deviceToken)
                    .putString("recovery", recovery)
                    .putString("orientation", receivedOrientation)
                    .commit()) {
                // session is kept so credentials() still works on the retry.
                message("Pairing could not be saved. Retrying the same QR receipt…");
                return;
            }
            unsavedPairing = null;
            // The secrets are captured before session is cleared, because the ack needs them
            // afterwards.
            final JSONObject receipt = credentials();
            pending.edit().remove("session").commit();
            session = null;
            hide();
            // The ack is fire-and-forget on the io thread; its result and errors are ignored.
            io.execute(new Runnable() {
                public void run() {
                    try {
                        post(endpoint, "ack", receipt);
                    } catch (Exception ignored) {
                    }
                }
            });
            activity.recreate();
        } catch (Exception ignored) {
            message("Pairing response could not be saved. Retrying…");
        }
    }

    /**
     * Silently drops the call when disposed, busy or already paired. busy is set before the work
     * is queued, so the tick cannot start a second request.
     */
    private void request(final String action, final JSONObject body, final Result result) {
        if (disposed || busy || hasIdentity()) return;
        setBusy(true);
        io.execute(new Runnable() {
            public void run() {
                JSONObject response = new JSONObject();
                int code = 0;
                try {
                    Response raw = post(endpoint, action, body);
                    response = raw.body;
                    code = raw.code;
                } catch (Exception ignored) {
                }
                final JSONObject finalBody = response;
                final int finalCode = code;
                handler.post(new Runnable() {
                    public void run() {
                        if (disposed) return;
                        setBusy(false);
                        // e.g. a 200 schedules the next request at now + 3000 ms and any other
                        // code at now + 5000 ms; callbacks may override this.
                        nextRequest = System.currentTimeMillis()
                                + (finalCode == 200 ? POLL_MS : RETRY_MS);
                        // A pairing finished elsewhere in the meantime suppresses the callback.
                        if (!hasIdentity()) result.done(finalBody, finalCode);
                    }
                });
            }
        });
    }

    /**
     * Builds the action URL and rejects any scheme other than http or https and any URL carrying
     * user info.
     */
    private static Response post(String endpoint, String action, JSONObject body) throws Exception {
        URL url = new URL(endpoint + "/api/player/pairing-qr/" + action);
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) throw new IOException();
        if (url.getUserInfo() != null) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx comes back as its own code and body.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            byte[] bytes = body.toString().getBytes("UTF-8");
            // Fixed-length streaming sends exactly the encoded byte count.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream; when no stream exists, the
            // body is an empty JSON object.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) return new Response(code, new JSONObject());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream source = input) {
                while (true) {
                    int read = source.read(buffer);
                    if (read == -1) break;
                    // A body over 4 MiB throws, which request reports as code 0.
                    if (data.size() + read > 4 * 1024 * 1024) throw new IOException();
                    data.write(buffer, 0, read);
                }
            }
            // A body that is not JSON throws, which request also reports as code 0.
            return new Response(code, new JSONObject(new String(data.toByteArray(), "UTF-8")));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Called on the main thread; code 0 means no HTTP response or an unreadable body.
     */
    private interface Result {
        void done(JSONObject body, int code);
    }

    private static final class Response {
        final int code;
        final JSONObject body;

        Response(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Decorative view that draws six translucent leaf logos drifting down the screen, redrawn
     * about every 33 ms while attached and visible.
     */
    private static final class AutumnLeaves extends View {
        /**
         * Start time of the animation clock; positions are computed from time elapsed, not from
         * frame counts.
         */
        private final long started = SystemClock.uptimeMillis();
        /**
         * Horizontal anchor of each leaf as a fraction of the view width.
         */
        private final float[] positions = {0.07f, 0.22f, 0.40f, 0.61f, 0.78f, 0.93f};
        private Drawable leaf;
        private boolean attached;

        AutumnLeaves(Activity activity) {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            try (InputStream input = activity.getAssets().open("autumn/autumn-leaf-logo-official.png")) {
                leaf = Drawable.createFromStream(input, null);
                // Alpha 97 of 255 keeps the leaves faint behind the card.
                leaf.setAlpha(97);
            } catch (IOException ignored) {}
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Attaching starts the redraw loop; after detach, onDraw returns before reposting,
            // which ends the loop.
            attached = true;
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            attached = false;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (leaf == null || !attached || getWindowVisibility() != VISIBLE) return;
            // Animations disabled in system settings: draw no falling leaves.
            if (Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1) == 0) return;
            float density = getResources().getDisplayMetrics().density;
            float size = 34 * density;
            // Each leaf is offset by 4 s and falls over its own period, 22 s for leaf 0 up to 32 s
            // for leaf 5.
            double seconds = (SystemClock.uptimeMillis() - started) / 1000.0;
            for (int index = 0; index < positions.length; index++) {
                double phase = seconds + index * 4;
                double window = 22 + index * 2;
                // sway runs from 0 to 1 on a 7 s cycle; it shifts x by ±20 dp and rotates the leaf
                // between -22 and 30 degrees.
                double sway = (1 - Math.cos(phase / 7 * Math.PI * 2)) / 2;
                float x = getWidth() * positions[index] + (float) (-20 + sway * 40) * density;
                // y runs from -size to height + size, e.g. leaf 0 at 11 s is halfway through its
                // 22 s period and lands at height / 2.
                float y = (float) ((phase % window) / window
                        * (getHeight() + size * 2) - size);
                canvas.save();
                canvas.translate(x, y);
                canvas.rotate((float) (-22 + sway * 52), size / 2, size / 2);
                leaf.setBounds(0, 0, (int) size, (int) size);
                leaf.draw(canvas);
                canvas.restore();
            }
            // Keeps redrawing at about 30 frames per second; the loop continues only through this
            // call.
            postInvalidateDelayed(33);
        }
    }
}
