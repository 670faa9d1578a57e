/*
 * Drives the pairing form and the stored credentials against a local server. A right code stores
 * the token, the recovery credential and the orientation, and playback replaces the form. Refused
 * or failing codes keep the form and show a message. A stored recovery credential pairs again
 * after a server error. A revoked pairing, whether seen during recovery or on a heartbeat, removes
 * the credentials and brings back the form.
 */
package com.altevel.player

import android.content.pm.ActivityInfo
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest : ServerTest() {
    @Test
    fun aRightCodePairsAndPlaybackReplacesTheForm() {
        Fixture.media(server)
        // The pair answer and the later heartbeats carry the same portrait manifest, so either one
        // gives the orientation checked below.
        server.on("/api/player/pair") { ok(paired("tok-1", "rec-1", manifest(item("a"), item("b"), orientation = "PORTRAIT"))) }
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("a"), item("b"), orientation = "PORTRAIT"))) }
        Fixture.store(server)
        val activity = Fixture.start().get()
        Screen.type(activity, "Pairing code", "maple-2041")
        Screen.click(activity, "Pair")
        // Both must hold: the token is stored and the code field has left the screen.
        Screen.until { prefs().getString("token", "") == "tok-1" && !Screen.shows(activity, "Pairing code") }
        // single() also asserts that the form posted the code only once.
        assertEquals("maple-2041", server.calls("/api/player/pair").single().body.getString("code"))
        assertEquals("rec-1", prefs().getString("recovery", ""))
        assertEquals("PORTRAIT", prefs().getString("orientation", ""))
        // The playlist is stored once the offline store holds its media.
        Screen.until(60_000) { prefs().getString("playlist", "")!!.contains("\"mediaId\":\"b\"") }
        Screen.until { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        // Paired playback is immersive: content is drawn under the hidden system bars.
        assertFalse(activity.window.decorFitsSystemWindows())
        // Heartbeats authenticate with the stored token after the device: prefix.
        Screen.until { server.calls("/api/player/heartbeat").any { it.authorization == "Bearer device:tok-1" } }
    }

    @Test
    fun aRefusedCodeShowsItsMessageAndKeepsTheForm() {
        // A 400 with a known code gets that code's own message. The 500 that follows has no code
        // and gets the general connection message.
        server.on("/api/player/pair") { json(400, JSONObject().put("code", "PAIRING_REQUIRED")) }
        Fixture.store(server)
        val activity = Fixture.start().get()
        Screen.type(activity, "Pairing code", "WRONG")
        Screen.click(activity, "Pair")
        Screen.until { Screen.shows(activity, "Enter the pairing code shown in Autumn Admin.") }
        server.on("/api/player/pair") { json(500, JSONObject()) }
        Screen.click(activity, "Pair")
        Screen.until { Screen.shows(activity, "Autumn could not connect. Check the internet connection and pairing code, then try again.") }
        assertTrue(Screen.shows(activity, "Pairing code"))
        // Neither failure stores a token.
        assertEquals("", prefs().getString("token", ""))
    }

    @Test
    fun aStoredRecoveryCredentialRestoresThePairingRetryingAfterAServerError() {
        Fixture.media(server)
        // The first recovery attempt gets a 503. The message shown says the credentials were kept,
        // and the preferences confirm it.
        server.on("/api/player/recover") { json(503, JSONObject().put("error", "Busy")) }
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("a")))) }
        Fixture.store(server, "recovery" to "rec-9")
        val activity = Fixture.start().get()
        Screen.until { Screen.shows(activity, "Restoring pairing. Credentials were preserved; retrying...") }
        assertEquals("rec-9", server.calls("/api/player/recover").single().body.getString("recoveryCredential"))
        assertEquals("rec-9", prefs().getString("recovery", ""))
        server.on("/api/player/recover") { ok(paired("tok-9", "rec-9", manifest(item("a")))) }
        // After 19 s of pumped time there has still been only one recovery call, so the retry is
        // spaced beyond that.
        Screen.pump(19_000)
        assertEquals(1, server.calls("/api/player/recover").size)
        // The retry then pairs with tok-9, and the restoring message goes away.
        Screen.until { prefs().getString("token", "") == "tok-9" && Screen.texts(activity).none { it.contains("Restoring") } }
        assertFalse(Screen.shows(activity, "Pairing code"))
    }

    @Test
    fun aRevokedRecoveryClearsTheCredentialsAndShowsItsMessage() {
        server.on("/api/player/recover") { json(401, JSONObject().put("code", "PAIRING_REVOKED")) }
        // With only a recovery credential stored, startup tries recovery. The 401 with
        // PAIRING_REVOKED makes the player delete that credential and show the form.
        Fixture.store(server, "recovery" to "rec-9", "playlist" to "[]")
        val activity = Fixture.start().get()
        Screen.until { Screen.shows(activity, "Pairing was revoked from Autumn Admin.") }
        assertTrue(Screen.shows(activity, "Pairing code"))
        assertFalse(prefs().contains("recovery"))
    }

    @Test
    fun heartbeatsApplyANewPlaylistAndOrientationUntilThePairingIsRevoked() {
        Fixture.media(server)
        // Item a lasts 2 s, so the player soon reaches b. B's 60 s keep it current while the
        // manifest is replaced.
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("a", seconds = 2), item("b", seconds = 60)))) }
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
        val controller = Fixture.start()
        val activity = controller.get()
        // The id of the current item in each runtime report, in the order the reports were sent.
        fun playing() = server.calls("/api/player/runtime").map { it.body.getJSONObject("currentContent").getString("id") }
        Screen.until(60_000) { "b" in playing() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // The new heartbeat changes the items and the orientation together. The first new id
        // reported must be c, not whatever the old index would point to.
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("c", seconds = 60), item("d", seconds = 60), orientation = "PORTRAIT"))) }
        // The new playlist starts at its first item.
        Screen.until(60_000) { playing().any { it == "c" || it == "d" } }
        assertEquals("c", playing().first { it == "c" || it == "d" })
        Screen.until { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        assertEquals("PORTRAIT", prefs().getString("orientation", ""))
        // A heartbeat refused with PAIRING_REVOKED brings back the form and removes the token.
        server.on("/api/player/heartbeat") { json(401, JSONObject().put("code", "PAIRING_REVOKED")) }
        Screen.until { Screen.shows(activity, "Pairing was revoked from Harbor Admin.") }
        assertTrue(Screen.shows(activity, "Pairing code"))
        assertFalse(prefs().contains("token"))
    }
}
