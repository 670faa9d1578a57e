/*
 * Tests QR pairing against a server whose start, poll, cancel and ack endpoints are set up by qr.
 * A confirmed session stores the pairing, sends an ack with that session's claim token and
 * restarts the activity into playback. Changing the orientation or switching to the code form
 * cancels the session, and an expired one is replaced by a new session. A paired answer for
 * another orientation is not saved.
 */
package com.altevel.player

import android.util.Base64
import android.widget.ImageView
import com.altevel.player.Fixture.item
import com.altevel.player.Fixture.manifest
import com.altevel.player.Fixture.paired
import com.altevel.player.Fixture.prefs
import com.altevel.player.TestServer.Companion.json
import com.altevel.player.TestServer.Companion.ok
import com.altevel.player.host.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrPairingTest : ServerTest() {
    /**
     * Counts start calls so that each session gets its own values: session n's claim token is n as
     * 64 hex digits, and its poll secret is n + 100.
     */
    private var sessions = 0

    /** Starts QR sessions with fresh secrets; [poll] answers their polls. */
    private fun qr(poll: (TestServer.Request) -> TestServer.Answer) {
        Fixture.media(server)
        server.on("/api/player/pairing-qr/start") {
            sessions++
            ok(JSONObject().put("claimToken", "%064x".format(sessions)).put("pollSecret", "%064x".format(sessions + 100))
                .put("expiresAt", System.currentTimeMillis() + 600_000)
                .put("qrImage", "data:image/gif;base64," + Base64.encodeToString(Fixture.png, Base64.NO_WRAP)))
        }
        server.on("/api/player/pairing-qr/poll", poll)
        server.on("/api/player/pairing-qr/cancel") { ok(JSONObject().put("status", "CANCELLED")) }
        server.on("/api/player/pairing-qr/ack") { ok(JSONObject()) }
        Fixture.store(server)
    }

    /**
     * A PAIRED poll answer with credentials, a one-item manifest and the orientation the server
     * gives the screen.
     */
    private fun pairedAnswer(orientation: String) = ok(paired("tok-qr", "rec-qr", manifest(item("a", seconds = 60)))
        .put("status", "PAIRED").put("screen", JSONObject().put("orientation", orientation).put("playerPlatform", "ANDROID")))

    @Test
    fun aConfirmedSessionStoresThePairingAcknowledgesItAndRestartsIntoPlayback() {
        var confirmed = false
        // Polls answer PENDING until confirmed is set, so the player has to keep polling.
        qr { if (confirmed) pairedAnswer("LANDSCAPE") else ok(JSONObject().put("status", "PENDING")) }
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("a", seconds = 60)))) }
        val controller = Fixture.start()
        val first = controller.get()
        Screen.until { Screen.shows(first, "Scan this QR and confirm the screen in Admin.") }
        // single() asserts that exactly one ImageView carries the QR description. A non-null
        // drawable shows that an image was set on it.
        val qrView = Screen.views(first).filterIsInstance<ImageView>().single { it.contentDescription == "Autumn pairing QR code" }
        assertNotNull(qrView.drawable)
        // With no orientation stored, the first session asks for LANDSCAPE.
        assertEquals("LANDSCAPE", server.calls("/api/player/pairing-qr/start").single().body.getString("orientation"))
        // Two polls show that polling repeats while the session is pending, before the answer
        // changes.
        Screen.until(10_000) { server.calls("/api/player/pairing-qr/poll").size >= 2 }
        confirmed = true
        // Pairing restarts the activity, so the controller comes to hold a new instance.
        Screen.until { controller.get() !== first }
        assertEquals(listOf("tok-qr", "rec-qr", "LANDSCAPE", server.endpoint),
            listOf("token", "recovery", "orientation", "endpoint").map { prefs().getString(it, "") })
        // autumnCacheQrResponse stored the playlist that the offline store is given to stage.
        assertTrue(prefs().contains("playlist"))
        Screen.until { server.calls("/api/player/pairing-qr/ack").isNotEmpty() }
        // The ack carries the first session's claim token.
        assertEquals("%064x".format(1), server.calls("/api/player/pairing-qr/ack").single().body.getString("claimToken"))
        Screen.until { !Screen.shows(controller.get(), "Pairing code") && !Screen.shows(controller.get(), "Connect your screen") }
    }

    @Test
    fun thePairingCodeOrientationAndExpiryButtonsEachEndTheSession() {
        var gone = false
        qr { if (gone) json(410, JSONObject()) else ok(JSONObject().put("status", "PENDING")) }
        val activity = Fixture.start().get()
        Screen.until { Screen.shows(activity, "Scan this QR and confirm the screen in Admin.") }
        // Pressing Landscape cancels session 1 and starts session 2 for portrait, and the button
        // then reads Portrait.
        Screen.press(activity, "Landscape")
        Screen.until { server.calls("/api/player/pairing-qr/start").size == 2 }
        assertEquals("%064x".format(1), server.calls("/api/player/pairing-qr/cancel").single().body.getString("claimToken"))
        assertEquals("PORTRAIT", server.calls("/api/player/pairing-qr/start").last().body.getString("orientation"))
        Screen.until { Screen.shows(activity, "Portrait") }
        Screen.press(activity, "Use pairing code")
        Screen.until { Screen.shows(activity, "Connect with QR") }
        // Switching to the code form cancels the second session, which makes two cancels.
        assertEquals(2, server.calls("/api/player/pairing-qr/cancel").size)
        assertFalse(Screen.shows(activity, "Connect your screen"))
        assertTrue(Screen.shows(activity, "Pairing code"))
        Screen.press(activity, "Connect with QR")
        Screen.until { server.calls("/api/player/pairing-qr/start").size == 3 && Screen.shows(activity, "Connect your screen") }
        // A 410 poll answer makes the player start a fourth session by itself.
        gone = true
        Screen.until { server.calls("/api/player/pairing-qr/start").size == 4 }
    }

    @Test
    fun aPairedAnswerForAnotherOrientationIsRefused() {
        // The first session was started for landscape but the answer says portrait, so nothing is
        // stored and no ack is sent.
        qr { pairedAnswer("PORTRAIT") }
        val activity = Fixture.start().get()
        Screen.until { Screen.shows(activity, "Pairing response could not be saved. Retrying…") }
        assertFalse(prefs().contains("token"))
        assertTrue(server.calls("/api/player/pairing-qr/ack").isEmpty())
    }
}
