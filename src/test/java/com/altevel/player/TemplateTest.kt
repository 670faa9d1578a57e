/*
 * Drives display templates from the heartbeat answer to the screen. Each test registers heartbeat,
 * weather and media answers on the server inherited from ServerTest, stores a token, starts the
 * activity, and waits until the screen, the stored preferences or the runtime reports show the
 * expected result. Templates are built as JSON with a canvas, a coordinate space and widgets. The
 * copy the player saves under displayTemplate shows how it normalised them. Screen.until waits on
 * Robolectric's clock, with long limits because network threads run alongside.
 */
package com.altevel.player

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altevel.player.Fixture.item
import com.altevel.player.Fixture.manifest
import com.altevel.player.Fixture.prefs
import com.altevel.player.TestServer.Companion.json
import com.altevel.player.TestServer.Companion.ok
import com.altevel.player.host.Screen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TemplateTest : ServerTest() {
    private fun widget(type: String, x: Int, y: Int, width: Int, height: Int) =
        JSONObject().put("type", type).put("x", x).put("y", y).put("width", width).put("height", height).put("format", "24h")

    /**
     * A percent-space template on a 1920x1080 canvas with background and frame assets; with no
     * arguments the widgets array is empty.
     */
    private fun lobby(vararg widgets: JSONObject) = JSONObject().put("id", "lobby").put("name", "Lobby").put("orientation", "LANDSCAPE")
        .put("backgroundAssetUrl", "/media/bg.png").put("frameOverlayAssetUrl", "/media/frame.png")
        .put("runtime", JSONObject().put("version", 2).put("coordinateSpace", "percent")
            .put("canvas", JSONObject().put("width", 1920).put("height", 1080)).put("widgets", JSONArray(widgets.toList())))

    /**
     * Calling this again replaces the earlier answers, because TestServer.on drops an existing
     * prefix first; the next heartbeat then returns the new manifest.
     */
    private fun serve(template: JSONObject, vararg items: JSONObject = arrayOf(item("a", seconds = 60))) {
        Fixture.media(server)
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(*items, template = template))) }
        server.on("/api/player/weather") { ok(JSONObject().put("temperature", 21.7)) }
    }

    /**
     * Null means the player holds no stored template, which the tests read as the template having
     * been dropped.
     */
    private fun saved(): JSONObject? = prefs().getString("displayTemplate", null)?.let(::JSONObject)

    @Test
    @Config(qualifiers = "w800dp-h800dp-mdpi")
    fun aTemplateDrawsItsLayersAndWidgetTextsAtTheirPlacesOnAScreenOfAnotherAspect() {
        // The widget boxes are given in percent of the canvas.
        serve(lobby(widget("time-widget", 10, 20, 30, 10), widget("date-widget", 50, 70, 40, 10), widget("weather-widget", 70, 5, 25, 10)))
        // A stored 18° is present so the test can see the server's value replace it.
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1", "templateWeather" to "18°")
        val activity = Fixture.start().get()
        val date = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
        // The server's 21.7 must appear as 21°, so the fraction is dropped rather than rounded up;
        // the date uses the same pattern and locale as the widget is expected to.
        Screen.until(90_000) { Screen.shows(activity, "21°") && Screen.shows(activity, date) }
        assertEquals("21°", prefs().getString("templateWeather", ""))
        val descriptions = Screen.nodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // The three image layers are found by their content descriptions on any semantics node.
        assertTrue(descriptions.containsAll(listOf("Template background", "Template frame overlay", "Brightleaf content")))
        Screen.pump(500)
        // The 1920x1080 canvas fits the 800x800 screen as 800x450, 175 px from the top.
        fun centre(text: String) = Screen.nodes(activity).single { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }.boundsInRoot.center
        // Percent maps to 8 px across and 4.5 px down. For example, the weather box at 70 to 95 %
        // spans x 560 to 760, and 5 to 15 % spans y 197.5 to 242.5. Only the centre of each text
        // is checked, and single fails when the text is on no node or on several.
        fun assertWithin(text: String, x: Int, y: Int, width: Int, height: Int) {
            val point = centre(text)
            assertTrue("$text at $point", point.x in 8f * x..8f * (x + width) && point.y in 175 + 4.5f * y..175 + 4.5f * (y + height))
        }
        assertWithin("21°", 70, 5, 25, 10)
        assertWithin(date, 50, 70, 40, 10)
        assertWithin(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()), 10, 20, 30, 10)
    }

    @Test
    fun twoImagesInsideATemplatePlayInTurnAndTheListLoops() {
        // Two items of 3 s and 4 s, short enough for several turns within the wait.
        serve(lobby(), item("a", seconds = 3), item("b", seconds = 4))
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
        Fixture.start()
        // The items that the runtime reports name as playing, one entry a turn.
        fun turns() = server.calls("/api/player/runtime").map { it.body.getJSONObject("currentContent") }
            .filter { it.getString("status") == "PLAYING" }.map { it.getString("id") }
            .fold(listOf<String>()) { turns, id -> if (turns.lastOrNull() == id) turns else turns + id }
        // Repeated PLAYING reports of one id collapse into a single turn. Four turns over two ids
        // must therefore alternate, a b a b or the reverse, which shows the list wrapped.
        Screen.until(120_000) { turns().size >= 4 }
        assertEquals(setOf("a", "b"), turns().toSet())
    }

    @Test
    fun aMaskWhosePathDoesNotParseLeavesTheContentUnclipped() {
        // "1e+" is no number, so the path cannot be parsed; the test passes only if content still
        // reaches PLAYING.
        val mask = JSONObject().put("pathData", "M0 0 L1e+ 0 Z").put("coordinateSpace", "template-percent")
        serve(lobby().apply { getJSONObject("runtime").put("contentWindow", JSONObject().put("mask", mask)) })
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
        Fixture.start()
        Screen.until(90_000) {
            server.calls("/api/player/runtime").any { it.body.getJSONObject("currentContent").getString("status") == "PLAYING" }
        }
    }

    @Test
    fun theWeatherWidgetKeepsTheSavedValueWhenTheServerFails() {
        serve(lobby(widget("weather-widget", 70, 5, 25, 10)))
        // Registered after serve, so a 500 replaces the 21.7 answer.
        server.on("/api/player/weather") { json(500, JSONObject()) }
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1", "templateWeather" to "18°")
        val activity = Fixture.start().get()
        // Requiring a weather request makes sure 18° is still shown after the failure, not only
        // before the first call.
        Screen.until(90_000) { server.calls("/api/player/weather").isNotEmpty() && Screen.shows(activity, "18°") }
        assertEquals("18°", prefs().getString("templateWeather", ""))
    }

    @Test
    fun aTemplateWhoseAssetRequestFailsShowsTemplateUnavailable() {
        // The background lies under /missing/; the expected 404 in the reason comes from that
        // request.
        serve(JSONObject().put("id", "broken").put("orientation", "LANDSCAPE").put("runtime", JSONObject().put("background", "/missing/bg.png")))
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
        val activity = Fixture.start().get()
        Screen.until(90_000) { Screen.shows(activity, "Template unavailable") }
        // The render error is carried as the prefix of the self-healing lastReason.
        Screen.until { server.calls("/api/player/runtime").any { it.body.getJSONObject("selfHealing").getString("lastReason").startsWith("TEMPLATE_RENDER_ERROR: Template background asset request failed (404)") } }
        // Only the latest runtime report is checked for the ERROR status.
        val report = server.calls("/api/player/runtime").last().body.getJSONObject("template")
        assertEquals("ERROR", report.getString("status"))
    }

    @Test
    fun templatesAreReadInCanvasPixelsOrPercentAndDroppedWithoutIdOrAsset() {
        val mask = JSONObject().put("pathData", "M0 0 L1 0 L1 1 Z").put("coordinateSpace", "canvas-pixels")
        // The canvas is 1000x500 in pixels, with a content window at 100,50 sized 500x250.
        val canvas = JSONObject().put("id", "pixels").put("orientation", "LANDSCAPE").put("assetUrl", "/media/bg.png")
            .put("runtime", JSONObject().put("coordinateSpace", "canvas").put("canvas", JSONObject().put("width", 1000).put("height", 500))
                .put("contentWindow", JSONObject().put("x", 100).put("y", 50).put("width", 500).put("height", 250).put("mask", mask))
                .put("widgets", JSONArray().put(widget("time-widget", 500, 100, 200, 50)).put(widget("date-widget", 5, 6, 20, 10).put("units", "percent"))))
        serve(canvas)
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
        Fixture.start()
        Screen.until(90_000) { saved()?.getString("id") == "pixels" }
        val runtime = saved()!!.getJSONObject("runtime")
        val window = runtime.getJSONObject("contentWindow")
        // Pixels turn into percent of the canvas: 100/1000 = 10, 50/500 = 10, 500/1000 = 50,
        // 250/500 = 50.
        assertEquals(listOf(10.0, 10.0, 50.0, 50.0), listOf("x", "y", "width", "height").map { window.getDouble(it) })
        // A canvas-pixel mask takes the canvas size as its viewport.
        assertEquals(listOf(1000.0, 500.0), listOf("viewportWidth", "viewportHeight").map { window.getJSONObject("mask").getDouble(it) })
        val widgets = runtime.getJSONArray("widgets")
        // The time widget at 500,100 becomes 50,20 %; the date widget marked with units "percent"
        // keeps 5,6.
        assertEquals(listOf(50.0, 20.0), listOf("x", "y").map { widgets.getJSONObject(0).getDouble(it) })
        assertEquals(listOf(5.0, 6.0), listOf("x", "y").map { widgets.getJSONObject(1).getDouble(it) })

        // A copy with an empty id is rejected, and the saved template is cleared.
        serve(JSONObject(canvas.toString()).put("id", ""))
        Screen.until(90_000) { saved() == null }

        // The mask object sits inside canvas, so this change shows up in the next
        // canvas.toString() copy.
        mask.put("coordinateSpace", "content-window-normalized")
        serve(JSONObject(canvas.toString()).put("id", "normalized"))
        Screen.until(90_000) { saved()?.getString("id") == "normalized" }
        // A content-window-normalized mask gets a viewport width of 1.
        assertEquals(1.0, saved()!!.getJSONObject("runtime").getJSONObject("contentWindow").getJSONObject("mask").getDouble("viewportWidth"), 0.0)

        // Without assetUrl the template is dropped even though its id is valid.
        serve(JSONObject(canvas.toString()).put("id", "no-asset").apply { remove("assetUrl") })
        Screen.until(90_000) { saved() == null }
    }
}
