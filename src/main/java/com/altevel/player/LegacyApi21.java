/*
 * Gives older Android releases fallbacks for a window screenshot and an alarm allowed while idle,
 * and calls the newer platform API when the SDK level allows it. On API 26 and up, copy passes the
 * window and target bitmap to PixelCopy. Below that, it draws the decor view and every visible
 * TextureView frame into the bitmap on the given handler's thread. Either way, the listener gets
 * its result code on that handler.
 */
package com.altevel.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public final class LegacyApi21 {
    private LegacyApi21() {}

    public interface CopyListener {
        void onPixelCopyFinished(int result);
    }

    public static void copy(Window window, Bitmap bitmap, CopyListener listener, Handler handler) {
        if (Build.VERSION.SDK_INT >= 26) {
            Api26.copy(window, bitmap, listener, handler);
        } else {
            // Without PixelCopy, render the decor view into the requested bitmap
            // and explicitly include active TextureView surfaces.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Result codes follow PixelCopy: 0 means success and 1 means any failure
                    // caught below, so callers can read both paths the same way.
                    int result = 1;
                    try {
                        View root = window.getDecorView();
                        Canvas canvas = new Canvas(bitmap);
                        root.draw(canvas);
                        drawTextures(root, root, canvas);
                        result = 0;
                    } catch (Exception ignored) {
                    }
                    listener.onPixelCopyFinished(result);
                }
            });
        }
    }

    /**
     * Walks the view tree depth first, and an invisible or gone view skips its whole subtree. Each
     * frame is drawn at the view's window position minus the root's. For example, a root at (0,
     * 24) and a view at (100, 124) lands at (100, 100) in the bitmap.
     */
    private static void drawTextures(View root, View view, Canvas canvas) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (texture.isAvailable()) {
                Bitmap frame = texture.getBitmap();
                if (frame != null) {
                    int[] rootOrigin = new int[2];
                    int[] viewOrigin = new int[2];
                    root.getLocationInWindow(rootOrigin);
                    view.getLocationInWindow(viewOrigin);
                    canvas.drawBitmap(frame, viewOrigin[0] - rootOrigin[0],
                            viewOrigin[1] - rootOrigin[1], null);
                    // getBitmap returns a new bitmap, so it is recycled once it has been drawn
                    // onto the canvas.
                    frame.recycle();
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) drawTextures(root, group.getChildAt(i), canvas);
        }
    }

    /**
     * Keeping the API 26 call in its own nested class means PixelCopy is only resolved when this
     * class is used, and copy uses it only on API 26 and up.
     */
    private static final class Api26 {
        static void copy(Window window, Bitmap bitmap, final CopyListener listener, Handler handler) {
            PixelCopy.request(window, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int result) {
                    listener.onPixelCopyFinished(result);
                }
            }, handler);
        }
    }

    public static Object getSystemService(Context context, Class<?> serviceClass) {
        // Only AlarmManager is supported, and any other class throws IllegalArgumentException.
        if (serviceClass != AlarmManager.class) throw new IllegalArgumentException("Unsupported legacy service");
        return context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void setAndAllowWhileIdle(AlarmManager alarms, int type, long triggerAt,
            PendingIntent operation) {
        // From API 23 the alarm may fire while the device is idle. Below that, a plain set is
        // used, since those releases have no idle mode.
        if (Build.VERSION.SDK_INT >= 23) {
            Api23.set(alarms, type, triggerAt, operation);
        } else {
            alarms.set(type, triggerAt, operation);
        }
    }

    private static final class Api23 {
        static void set(AlarmManager alarms, int type, long triggerAt, PendingIntent operation) {
            alarms.setAndAllowWhileIdle(type, triggerAt, operation);
        }
    }
}
