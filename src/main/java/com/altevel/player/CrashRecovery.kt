/*
 * Replaces the process-wide uncaught-exception handler so each crash is first counted in the
 * "autumn" shared preferences and may arm an alarm that relaunches MainActivity 2.5 seconds later.
 * Only the first three crashes inside one ten-minute window schedule a restart. install is meant
 * to run once: a flag checked under the object's lock turns later calls into no-ops. markStable
 * clears the count and window start, so the next crash opens a fresh window.
 */
package com.altevel.player

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.core.content.getSystemService

/**
 * Crash-resilience layer: on any uncaught crash, schedule a self-restart of
 * the controller a few seconds later, then hand the crash to the previous
 * handler (or kill the process if there is none). Bounded so a restart loop
 * cannot spin forever.
 */
object CrashRecovery {
    private const val RESTART_DELAY_MS = 2_500L
    private const val MAX_RESTARTS_PER_WINDOW = 3
    private const val CRASH_WINDOW_MS = 10 * 60_000L
    private const val PREFERENCES = "autumn"
    private const val CRASH_COUNT = "recoveryCrashCount"
    private const val CRASH_WINDOW_START = "recoveryCrashWindowStart"

    private var installed = false

    fun install(application: Application) {
        synchronized(this) {
            if (installed) return
            installed = true
            val previousHandler: Thread.UncaughtExceptionHandler? =
                Thread.getDefaultUncaughtExceptionHandler()
            // Scheduling runs inside runCatching, so a failure there cannot stop the crash from
            // reaching the previous handler or the process kill.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching { scheduleRestart(application) }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable)
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid())
                    kotlin.system.exitProcess(10)
                }
            }
        }
    }

    /** Reset crash accounting. */
    fun markStable(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(CRASH_WINDOW_START)
            .remove(CRASH_COUNT)
            .apply()
    }

    private fun scheduleRestart(context: Context) {
        val preferences: SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val windowStart = preferences.getLong(CRASH_WINDOW_START, 0L)
        // A stored start of 0 (never set) or a negative gap (the clock moved back) opens a new
        // window. For example, with a window started at 0 ms, a crash at 9 minutes increments the
        // count, but a crash at 11 minutes resets it to 1.
        val inWindow = windowStart > 0L && now - windowStart in 0L until CRASH_WINDOW_MS
        val effectiveWindowStart = if (inWindow) windowStart else now
        val count = if (inWindow) preferences.getInt(CRASH_COUNT, 0) + 1 else 1
        preferences.edit()
            .putLong(CRASH_WINDOW_START, effectiveWindowStart)
            .putInt(CRASH_COUNT, count)
            // commit(): the process is about to terminate — the write must not be lost.
            .commit()
        // The fourth and later crashes in a window are still recorded but schedule nothing, which
        // ends a restart loop.
        if (count > MAX_RESTARTS_PER_WINDOW) return

        val launch = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            putExtra("autumn_recovered_from_crash", true)
        }
        // FLAG_CANCEL_CURRENT drops any earlier pending intent under request code 9109, so only
        // the newest restart stays armed.
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getActivity(context, 9_109, launch, flags)
        // If no AlarmManager is available, no restart is armed, although this crash has already
        // been counted.
        val alarms = context.getSystemService<AlarmManager>() ?: return
        LegacyApi21.setAndAllowWhileIdle(
            alarms,
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + RESTART_DELAY_MS,
            pending,
        )
    }
}
