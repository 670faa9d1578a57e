/*
 * Tests the runtime report and remote commands. A paired player reports its state with its device
 * token. Commands handed out in a report are acknowledged and completed through their own
 * endpoints. A completion that could not be posted is sent again in a later report. A renderer
 * restart is completed by the relaunched activity. Repeated image failures make self-healing
 * escalate from a sync to a reload and then to a restart.
 */
package com.altevel.player

import com.altevel.player.Fixture.item
import com.altevel.player.Fixture.manifest
import com.altevel.player.Fixture.prefs
import com.altevel.player.TestServer.Companion.json
import com.altevel.player.TestServer.Companion.ok
import com.altevel.player.host.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeTest : ServerTest() {
    private fun paired(vararg items: JSONObject) {
        Fixture.media(server)
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(*items))) }
        // Ack and complete posts for any command succeed, unless a test sets a more specific path.
        server.on("/api/player/commands/") { ok(JSONObject()) }
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
    }

    /** Hands out [commands] once, in the first runtime report after content plays. */
    private fun command(vararg commands: JSONObject) {
        // Set once the batch goes out, so the commands are handed out only once. Reports sent
        // before any content plays carry an empty current id and get an empty list.
        var handed = false
        server.on("/api/player/runtime") { request ->
            val playing = request.body.getJSONObject("currentContent").getString("id").isNotEmpty()
            ok(JSONObject().put("commands", if (playing && !handed) JSONArray(commands.toList()).also { handed = true } else JSONArray()))
        }
    }

    private fun command(id: String, type: String) = JSONObject().put("id", id).put("type", type)

    /**
     * The bodies posted for one command's action, ack or complete, in order.
     */
    private fun posted(id: String, action: String) = server.calls("/api/player/commands/$id/$action").map { it.body }

    @Test
    fun theRuntimeReportCarriesThePlayersStateWithTheDeviceToken() {
        paired(item("a", seconds = 60))
        val activity = Fixture.start().get()
        Screen.until(60_000) { server.calls("/api/player/runtime").any { it.body.getJSONObject("currentContent").getString("id") == "a" } }
        val report = server.calls("/api/player/runtime").last()
        assertEquals("Bearer device:tok-1", report.authorization)
        assertEquals("PLAYING", report.body.getString("state"))
        assertEquals("image", report.body.getJSONObject("currentContent").getString("type"))
        assertEquals("VERIFIED_PLAYLIST", report.body.getJSONObject("cache").getString("status"))
        assertTrue(report.body.getJSONObject("capabilities").getBoolean("requestDiagnostics"))
        assertEquals("HEALTHY", report.body.getJSONObject("selfHealing").getString("status"))
        // No template is assigned, so template is JSON null.
        assertTrue(report.body.isNull("template"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun commandsAreAcknowledgedRunAndCompletedAndAnUndeliveredResultTravelsInTheNextReport() {
        paired(item("a", seconds = 60), item("b", seconds = 60))
        // One batch of four: a connection repair, a sync with a lower-case type, diagnostics, and
        // a type the player does not support.
        command(command("p1", "REPAIR_CONNECTION"), command("s1", "sync_now"), command("d1", "REQUEST_DIAGNOSTICS"), command("x1", "REBOOT"))
        // Completing d1 fails with 503, so its result has to travel in a later report.
        server.on("/api/player/commands/d1/complete") { json(503, JSONObject()) }
        // The repair goes through recovery. The tok-2 in this answer is the token the test later
        // finds stored.
        server.on("/api/player/recover") { ok(Fixture.paired("tok-2", "rec-2", manifest(item("a", seconds = 60), item("b", seconds = 60)))) }
        Fixture.start()
        Screen.until(90_000) { posted("x1", "complete").isNotEmpty() }
        // The repair is completed, and the commands after it in its batch still run.
        assertEquals(listOf("COMPLETED", "tok-2"), listOf(posted("p1", "complete").single().getString("status"), prefs().getString("token", "")))
        val heartbeats = server.calls("/api/player/heartbeat").size
        assertEquals(listOf("RECEIVED"), posted("s1", "ack").map { it.getString("status") })
        assertEquals("COMPLETED", posted("s1", "complete").single().getString("status"))
        // The sync's ack comes before its completion, and a heartbeat follows the ack.
        assertTrue(server.requests.indexOfFirst { it.path == "/api/player/commands/s1/ack" } <
            server.requests.indexOfFirst { it.path == "/api/player/commands/s1/complete" })
        assertTrue(server.requests.drop(server.requests.indexOfFirst { it.path == "/api/player/commands/s1/ack" }).any { it.path == "/api/player/heartbeat" })
        // The unsupported type is completed as FAILED with an error that names it.
        assertEquals("FAILED", posted("x1", "complete").single().getString("status"))
        assertEquals("Unsupported runtime command: REBOOT", posted("x1", "complete").single().getString("error"))
        // The diagnostics result holds two playlist items, a as the current item, and the cache
        // status.
        val diagnostics = posted("d1", "complete").single().getJSONObject("result")
        assertEquals(2, diagnostics.getInt("playlistItemCount"))
        assertEquals("a", diagnostics.getString("currentContentId"))
        assertEquals("VERIFIED_PLAYLIST", diagnostics.getJSONObject("cache").getString("status"))
        // The first report with a non-empty commandResults carries d1 as COMPLETED.
        Screen.until { server.calls("/api/player/runtime").any { it.body.getJSONArray("commandResults").length() > 0 } }
        val carried = server.calls("/api/player/runtime").first { it.body.getJSONArray("commandResults").length() > 0 }
            .body.getJSONArray("commandResults").getJSONObject(0)
        assertEquals(listOf("d1", "COMPLETED"), listOf(carried.getString("id"), carried.getString("status")))
        assertTrue(heartbeats >= 2)
    }

    @Test
    fun aRendererRestartCompletesAfterTheActivityRestarts() {
        paired(item("a", seconds = 60))
        // The completion must come from the new activity instance, since the controller then holds
        // a different one.
        command(command("r1", "RESTART_RENDERER"))
        val controller = Fixture.start()
        val first = controller.get()
        Screen.until(90_000) { posted("r1", "complete").isNotEmpty() }
        assertTrue(controller.get() !== first)
        assertEquals("RECEIVED", posted("r1", "ack").single().getString("status"))
        assertEquals("COMPLETED", posted("r1", "complete").single().getString("status"))
        // The pending restart id, kept in preferences across the restart, is removed once the
        // command is completed.
        Screen.until { !prefs().contains("pendingRuntimeRestartCommandId") }
    }

    @Test
    fun aPersistentRendererFailureEscalatesFromSyncToReloadToARestartThatTheRelaunchCompletes() {
        // The only item never decodes, so the player keeps failing and self-healing escalates.
        paired(item("broken", seconds = 3, url = "/broken/broken.png"))
        server.on("/broken/") { TestServer.Answer(200, "not an image".toByteArray()) }
        // With no arguments this installs a runtime answer that always hands out an empty command
        // list.
        command()
        val controller = Fixture.start()
        val first = controller.get()
        // The distinct lastAction values in report order. The first is empty, from before any
        // action.
        fun actions() = server.calls("/api/player/runtime").map { it.body.getJSONObject("selfHealing").getString("lastAction") }.distinct()
        // Allows up to 300 s of pumped time for the escalation to reach a restart of the activity.
        Screen.until(300_000) { controller.get() !== first }
        Screen.pump(1_000)
        assertEquals(listOf("", "SYNC", "RELOAD_RUNTIME"), actions().take(3))
        // The self-healing state stored after the relaunch: the restart completed, the status is
        // COOLDOWN, and there have been three attempts.
        val stored = JSONObject(prefs().getString("runtimeSelfHealingState", "")!!)
        assertEquals(listOf("RESTART_AUTUMN_PLAYER", "COMPLETED", "COOLDOWN", 3),
            listOf(stored.getString("lastAction"), stored.getString("lastResult"), stored.getString("status"), stored.getInt("attempts")))
        assertTrue(stored.getString("lastReason").isNotEmpty())
    }
}
