/*
 * Checks playback through the runtime reports the player sends. Images follow each other for their
 * durations and the list loops. An empty list shows a placeholder. A broken image reports an error
 * and is still left behind. A video that ends moves on to the next item, while a list of one video
 * plays it again.
 */
package com.altevel.player

import com.altevel.player.Fixture.item
import com.altevel.player.Fixture.manifest
import com.altevel.player.TestServer.Companion.json
import com.altevel.player.TestServer.Companion.ok
import com.altevel.player.host.Decoders
import com.altevel.player.host.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : ServerTest() {
    /**
     * The current-content object of each runtime report, in the order sent.
     */
    private fun contents() = server.calls("/api/player/runtime").map { it.body.getJSONObject("currentContent") }

    /**
     * Pairs the player ahead of time with a token and a recovery credential, and answers every
     * heartbeat with the given manifest.
     */
    private fun paired(manifest: JSONObject) {
        Fixture.media(server)
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest)) }
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
    }

    @Test
    fun twoImagesPlayInTurnForTheirDurationsAndTheListLoops() {
        paired(manifest(item("a", seconds = 3), item("b", seconds = 4)))
        Fixture.start()
        // Looping shows as a report of a that comes after the first report of b.
        Screen.until(120_000) { contents().map { it.getString("id") }.let { ids -> "b" in ids && "a" in ids.drop(ids.indexOf("b")) } }
        assertTrue(contents().none { it.getString("status") == "ERROR" })
        val playing = contents().filter { it.getString("status") == "PLAYING" }
        assertEquals(setOf("a", "b"), playing.map { it.getString("id") }.toSet())
        // Durations are reported in milliseconds, so 3 s and 4 s give 3000 and 4000.
        assertEquals(setOf(3000L, 4000L), playing.map { it.getLong("durationMs") }.toSet())
        assertTrue(playing.all { it.getLong("positionMs") <= it.getLong("durationMs") })
    }

    @Test
    fun anEmptyPlaylistShowsNoAssignedContent() {
        paired(manifest())
        val activity = Fixture.start().get()
        Screen.until { Screen.shows(activity, "No assigned content") }
    }

    @Test
    fun anImageThatFailsToLoadReportsErrorAndStillAdvances() {
        paired(manifest(item("broken", seconds = 3, url = "/broken/broken.png"), item("b", seconds = 3)))
        // Served with status 200, but the body cannot be decoded as an image.
        server.on("/broken/") { TestServer.Answer(200, "not an image".toByteArray()) }
        Fixture.start()
        fun report() = server.calls("/api/player/runtime").firstOrNull {
            it.body.getJSONObject("currentContent").let { content -> content.getString("id") == "broken" && content.getString("status") == "ERROR" }
        }
        Screen.until(120_000) { report() != null }
        // While the broken item is current, the report as a whole has state ERROR.
        assertEquals("ERROR", report()!!.body.getString("state"))
        Screen.until(60_000) { contents().any { it.getString("id") == "b" } }
    }

    /**
     * Reads the test video from the test resources.
     */
    private fun clip() = javaClass.getResourceAsStream("/media/clip.mp4")!!.readBytes()

    @Test
    fun aVideoThatEndsMovesOnAndAOneVideoPlaylistPlaysAgain() {
        Decoders.register()
        // The clip lasts 12 seconds.
        paired(manifest(item("v", type = "video", seconds = 2, url = "/clips/v.mp4"), item("b", seconds = 60)))
        server.on("/clips/") { TestServer.Answer(200, clip()) }
        Fixture.start()
        // V must first report PLAYING, and then b must become current.
        Screen.until(90_000) { contents().any { it.getString("id") == "v" && it.getString("status") == "PLAYING" } }
        Screen.until(60_000) { contents().any { it.getString("id") == "b" } }

        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("w", type = "video", seconds = 2, url = "/clips/w.mp4")))) }
        fun looped() = contents().filter { it.getString("id") == "w" }.map { it.getString("status") to it.getLong("positionMs") }
        // At least four PLAYING reports of w are collected. A position lower than the one before
        // it shows that the video started over. ENDED is never reported.
        Screen.until(120_000) { looped().count { it.first == "PLAYING" } >= 4 }
        assertTrue(looped().none { it.first == "ENDED" })
        val positions = looped().filter { it.first == "PLAYING" }.map { it.second }
        assertTrue(positions.zipWithNext().any { (before, after) -> after < before })
    }
}
