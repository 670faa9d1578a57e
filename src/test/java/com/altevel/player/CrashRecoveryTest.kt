/*
 * Tests crash recovery in the Robolectric host. Once the application has installed its handler,
 * each uncaught crash is still passed on to the earlier default handler. The first three crashes
 * schedule a restart of MainActivity and the fourth does not. A later run that stays up long
 * enough removes the stored crash count.
 */
package com.altevel.player

import android.app.AlarmManager
import android.content.Context
import android.os.SystemClock
import com.altevel.player.host.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashRecoveryTest {
    /**
     * Taken when the test instance is built, before the test swaps the handler, so close can put
     * this JVM-wide handler back for the next tests.
     */
    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun close() {
        Fixture.finish()
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }

    @Test
    fun crashesScheduleARestartAtMostThreeTimesAndAStableRunClearsTheCount() {
        val handed = mutableListOf<Throwable>()
        // Acts as the handler that the installed one chains to, so the size of handed shows that
        // every crash was passed on.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handed += error }
        // The host builds the application once per test while this process-wide flag stays set.
        CrashRecovery::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(CrashRecovery, false)
        val application = RuntimeEnvironment.getApplication() as AutumnApplication
        application.onCreate()
        val alarmManager = application.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(alarmManager)
        // Crashes 0 to 2 each expect an alarm 2,500 ms ahead. Crash 3, the fourth, expects none,
        // though the count still becomes 4.
        repeat(4) { crash ->
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash $crash"))
            assertEquals(crash + 1, handed.size)
            val restart = alarms.peekNextScheduledAlarm()
            if (crash == 3) {
                assertEquals(null, restart)
            } else {
                assertEquals(AlarmManager.ELAPSED_REALTIME, restart!!.type)
                assertEquals(SystemClock.elapsedRealtime() + 2_500L, restart.triggerAtMs)
                assertEquals(MainActivity::class.java.name, shadowOf(restart.operation).savedIntent.component!!.className)
                // Cancelling the alarm lets the next peek see only the alarm that the following
                // crash sets.
                alarmManager.cancel(restart.operation!!)
            }
        }
        assertEquals(4, Fixture.prefs().getInt("recoveryCrashCount", 0))

        TestServer().use { server ->
            Fixture.store(server)
            val started = SystemClock.uptimeMillis()
            Fixture.start()
            // The count is still there at 58 s of pumped time and gone by 61 s, so the stable run
            // clears it between the two checks.
            while (SystemClock.uptimeMillis() < started + 58_000) Screen.pump(500)
            assertTrue(Fixture.prefs().contains("recoveryCrashCount"))
            while (SystemClock.uptimeMillis() < started + 61_000) Screen.pump(500)
            assertFalse(Fixture.prefs().contains("recoveryCrashCount"))
        }
    }
}
