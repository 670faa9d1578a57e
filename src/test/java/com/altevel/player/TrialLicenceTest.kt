/*
 * Follows a trial licence through the heartbeat. Each call to answer swaps the licence the server
 * sends, and the test waits until the screen shows the matching badge or blocking message. It also
 * checks the hashed device identity the player sends and the trial record it keeps in its trial
 * preferences. At the end it resets the paused clock and runs TrialBridge's periodic check by hand
 * through reflection.
 */
package com.altevel.player

import android.provider.Settings
import com.altevel.player.Fixture.item
import com.altevel.player.Fixture.manifest
import com.altevel.player.Fixture.prefs
import com.altevel.player.TestServer.Companion.ok
import com.altevel.player.host.Screen
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPausedSystemClock

@RunWith(RobolectricTestRunner::class)
class TrialLicenceTest : ServerTest() {
    /**
     * ISO-8601 UTC time with milliseconds, formatted with the US locale so the digits stay ASCII.
     */
    private fun stamp(time: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(time)

    /**
     * Times come from the wall clock at build time: serverTime is now and expiresAt is one day
     * later by default; a negative expiresIn gives a licence that has already expired.
     */
    private fun licence(kind: String = "trial", allowed: Boolean, reason: String = "", expiresIn: Long = 86_400_000L) = JSONObject()
        .put("kind", kind).put("allowed", allowed).put("reason", reason)
        .put("serverTime", stamp(System.currentTimeMillis())).put("expiresAt", stamp(System.currentTimeMillis() + expiresIn))

    private fun answer(licence: JSONObject) =
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("a", seconds = 60)).put("autumnLicense", licence))) }

    @Test
    fun theStoredTrialShowsTheBadgeOrTheBlockingMessageForItsReason() {
        // A fixed ANDROID_ID lets the test compute the expected hash.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789ABCDEF")
        Fixture.media(server)
        answer(licence(allowed = true))
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
        val activity = Fixture.start().get()
        Screen.until { Screen.shows(activity, "Northvale · Free trial") }
        val identity = server.calls("/api/player/heartbeat").first().body.getJSONObject("trialIdentity")
        // The hash input is a fixed prefix plus the id in lower case, so the player must
        // lower-case the id before hashing it.
        assertEquals(OfflineStore.sha("autumn-android-id-v1:0123456789abcdef".toByteArray()), identity.getString("androidIdHash"))
        assertEquals(true, prefs("autumn-trial-license").getBoolean("allowed", false))

        // Each denial reason has its own message, and an allowed licence whose expiresAt has
        // passed counts as ended.
        for ((licence, message) in listOf(
            licence(allowed = false, reason = "DEVICE_TRIAL_USED") to "This display has already used its free trial.",
            licence(allowed = false, reason = "TRIAL_DEVICE_LIMIT") to "The five-display trial limit has been reached.",
            licence(allowed = false, reason = "PLAYER_UPDATE_REQUIRED") to "This display could not be verified for a free trial.",
            licence(allowed = true, expiresIn = -60_000L) to "Your free trial has ended.",
        )) {
            answer(licence)
            Screen.until(60_000) { Screen.shows(activity, message) }
        }
        // A paid licence removes the trial badge and the trial key from the stored record.
        answer(licence(kind = "paid", allowed = true))
        Screen.until(60_000) { !Screen.shows(activity, "Northvale") }
        assertFalse(prefs("autumn-trial-license").contains("trial"))

        // After a reboot the elapsed clock stands behind the stored one: the trial is verified again.
        answer(licence(allowed = true))
        Screen.until(60_000) { Screen.shows(activity, "Northvale · Free trial") }
        ShadowPausedSystemClock.reset()
        // Reads the private static instances map, keyed by activity, and the private tick Runnable
        // by reflection, so renaming either field breaks this test.
        val bridges = TrialBridge::class.java.getDeclaredField("instances").apply { isAccessible = true }.get(null) as Map<*, *>
        val bridge = bridges[activity]!!
        (bridge.javaClass.getDeclaredField("tick").apply { isAccessible = true }.get(bridge) as Runnable).run()
        // Checked right after run, with no pumping of the looper in between.
        assertTrue(Screen.shows(activity, "Connect to the internet to verify your trial"))
    }
}
