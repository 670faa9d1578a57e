package com.altevel.player

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * SimpleCache allows one instance per directory at a time; lazy creates it once per activity
     * on first use. NoOpCacheEvictor never removes entries.
     */
    private val mediaCache: SimpleCache by lazy {
        SimpleCache(File(cacheDir, "media-cache"), NoOpCacheEvictor(), StandaloneDatabaseProvider(this))
    }

    private fun heartbeat(base: String, token: String): PlayerResponse =
        parsePlayerResponse(base, postJson("$base/api/player/heartbeat", JSONObject(), token))

    private fun loadSelfHealingState(prefs: SharedPreferences): SelfHealingState {
        return try {
            val raw = prefs.getString("runtimeSelfHealingState", "") ?: ""
            if (raw.isBlank()) {
                SelfHealingState()
            } else {
                // Any parse error, including malformed JSON, falls through to the default state at
                // line 49.
                val json = JSONObject(raw)
                // An unrecognised status is read as HEALTHY.
                val status = json.optString("status", "HEALTHY")
                    .takeIf { it in setOf("HEALTHY", "OBSERVING", "RECOVERING", "COOLDOWN") } ?: "HEALTHY"
                // attempts is clamped to 0..3, and the sixth argument is always 3. Negative
                // timestamps become 0.
                SelfHealingState(
                    status,
                    json.optString("lastReason", "").take(500),
                    json.optString("lastAction", "").take(100),
                    json.optString("lastResult", "").take(500),
                    json.optInt("attempts", 0).coerceIn(0, 3),
                    3,
                    json.optInt("consecutiveFailures", 0).coerceIn(0, 999),
                    json.optLong("nextAttemptAt", 0L).coerceAtLeast(0L),
                    json.optLong("lastActionAt", 0L).coerceAtLeast(0L),
                    json.optLong("lastSuccessAt", 0L).coerceAtLeast(0L),
                    json.optLong("cooldownUntil", 0L).coerceAtLeast(0L)
                )
            }
        } catch (_: Exception) {
            SelfHealingState()
        }
    }

    // First IPv4 address of an active, non-loopback interface that is neither loopback nor link-local.
    private fun localIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                        return address.hostAddress ?: ""
                    }
                }
            }
        } catch (_: Exception) {
        }
        // Reached when no address qualifies or when enumerating interfaces throws.
        return ""
    }

    /**
     * Unlike heartbeat, no token is sent; the recovery credential travels in the body.
     */
    @Throws(JSONException::class)
    private fun pairDevice(base: String, code: String, recovery: String): PlayerResponse {
        val payload = JSONObject()
            .put("code", code)
            .put("device", "Android Player")
            .put("platform", "ANDROID")
            .put("playerVersion", appVersion())
            .put("recoveryCredential", recovery)
        return parsePlayerResponse(base, postJson("$base/api/player/pair", payload))
    }

    private fun pairingErrorMessage(exception: Exception): String = when (exception) {
        is PairingRevokedException -> "This screen was unpaired in Autumn Admin. Enter its pairing code again."
        is PairingRequiredException -> "Enter the pairing code shown in Autumn Admin."
        else -> "Autumn could not connect. Check the internet connection and pairing code, then try again."
    }

    private fun parseDisplayTemplate(base: String, source: JSONObject): DisplayTemplate? {
        // An asset may be given as a plain URL string or as an object carrying the URL.
        fun assetReference(json: JSONObject, key: String): String = when (val value = json.opt(key)) {
            is String -> value
            is JSONObject -> value.optString("assetUrl", value.optString("url", ""))
            else -> ""
        }

        // A contentBox of any length other than 4 is ignored entirely, and a non-numeric entry
        // falls back too.
        fun boxValue(box: JSONArray?, index: Int, fallback: Double): Double =
            if (box != null && box.length() == 4) box.optDouble(index, fallback) else fallback

        // Canvas pixel values are converted to percentages of the canvas size.
        fun contentCoordinate(canvasUnits: Boolean, value: Double, size: Float): Float =
            (if (canvasUnits) value / size * 100.0 else value).toFloat()

        // Lookup order is node coordinateSpace, node units, runtime coordinateSpace, runtime
        // units. Unknown or empty units mean canvas pixels only for a version 1 "hotel-template"
        // runtime.
        fun usesCanvasCoordinates(runtime: JSONObject, version: Int, node: JSONObject): Boolean {
            val units = node.optString(
                "coordinateSpace",
                node.optString("units", runtime.optString("coordinateSpace", runtime.optString("units", "")))
            ).lowercase(Locale.ROOT)
            return when (units) {
                "canvas", "pixels", "px", "pixel" -> true
                "normalised", "normalized", "percentage", "percent" -> false
                else -> version == 1 && runtime.optString("type", "") == "hotel-template"
            }
        }

        val id = source.optString("id", "")
        val orientation = source.optString("orientation", "")
        val runtime = source.optJSONObject("runtime") ?: JSONObject()
        // The first non-blank reference wins, and source keys are checked before runtime keys.
        val backgroundReference = listOf(
            assetReference(source, "backgroundAssetUrl"),
            assetReference(source, "backgroundAsset"),
            assetReference(runtime, "backgroundAssetUrl"),
            assetReference(runtime, "backgroundAsset"),
            assetReference(runtime, "background")
        ).firstOrNull { it.isNotBlank() } ?: ""
        val frameOverlayReference = listOf(
            assetReference(source, "frameOverlayAssetUrl"),
            assetReference(source, "frameOverlayAsset"),
            assetReference(runtime, "frameOverlayAssetUrl"),
            assetReference(runtime, "frameOverlayAsset"),
            assetReference(runtime, "frameOverlay")
        ).firstOrNull { it.isNotBlank() } ?: ""
        val canvas = runtime.optJSONObject("canvas") ?: JSONObject()
        // The clamp to at least 1 keeps the divisions in contentCoordinate and widgetCoordinate
        // finite. Orientation is read before it is validated, but an invalid one returns null at
        // line 144 anyway.
        val canvasWidth = canvas.optDouble("width", if (orientation == "PORTRAIT") 1080.0 else 1920.0)
            .toFloat().coerceAtLeast(1f)
        val canvasHeight = canvas.optDouble("height", if (orientation == "PORTRAIT") 1920.0 else 1080.0)
            .toFloat().coerceAtLeast(1f)
        val version = runtime.optInt("version", 0)
        val assetUrl = source.optString("assetUrl", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(base, it) }
        val backgroundAssetUrl = backgroundReference.takeIf { it.isNotBlank() }?.let { absoluteUrl(base, it) }
        val frameOverlayAssetUrl = frameOverlayReference.takeIf { it.isNotBlank() }?.let { absoluteUrl(base, it) }

        // A template needs an id, a known orientation and at least one of the three asset URLs;
        // otherwise it is rejected as a whole.
        if (id.isEmpty() || orientation !in listOf("PORTRAIT", "LANDSCAPE")) return null
        if (listOf(assetUrl, backgroundAssetUrl, frameOverlayAssetUrl).none { !it.isNullOrBlank() }) return null

        val contentWindow = runtime.optJSONObject("contentWindow") ?: JSONObject()
        // A mask under contentWindow wins over runtime "contentMask", and a mask with a blank path
        // is dropped.
        val maskJson = contentWindow.optJSONObject("mask") ?: runtime.optJSONObject("contentMask")
        val mask = maskJson?.let { json ->
            json.optString("pathData", json.optString("path", "")).takeIf { it.isNotBlank() }?.let { pathData ->
                val coordinateSpace = json.optString("coordinateSpace", "content-window-normalized").lowercase(Locale.ROOT)
                // Pixel coordinate spaces default the viewport to the canvas size; any other space
                // defaults to a 1 by 1 unit viewport.
                val defaultWidth =
                    if (coordinateSpace in listOf("template-pixels", "canvas-pixels")) canvasWidth.toDouble() else 1.0
                val defaultHeight =
                    if (coordinateSpace in listOf("template-pixels", "canvas-pixels")) canvasHeight.toDouble() else 1.0
                TemplateMask(
                    pathData,
                    coordinateSpace,
                    json.optDouble("viewportWidth", json.optDouble("width", defaultWidth)).toFloat().coerceAtLeast(1f),
                    json.optDouble("viewportHeight", json.optDouble("height", defaultHeight)).toFloat().coerceAtLeast(1f)
                )
            }
        }

        val contentBox = source.optJSONArray("contentBox")
        // Each edge comes from contentWindow, then the 4-entry contentBox, then an orientation
        // default. Portrait defaults 12, 19, 76, 65 leave the box ending at 88% across and 84%
        // down.
        val x = contentWindow.optDouble("x", boxValue(contentBox, 0, if (orientation == "PORTRAIT") 12.0 else 7.0))
        val y = contentWindow.optDouble("y", boxValue(contentBox, 1, if (orientation == "PORTRAIT") 19.0 else 18.0))
        val width = contentWindow.optDouble("width", boxValue(contentBox, 2, if (orientation == "PORTRAIT") 76.0 else 86.0))
        val height = contentWindow.optDouble("height", boxValue(contentBox, 3, if (orientation == "PORTRAIT") 65.0 else 64.0))
        val canvasUnits = usesCanvasCoordinates(runtime, version, contentWindow)
        // Any fitMode other than "cover" becomes "contain"; scale is clamped to 0.1..5 and offsets
        // to -200..200.
        val window = TemplateWindow(
            contentCoordinate(canvasUnits, x, canvasWidth),
            contentCoordinate(canvasUnits, y, canvasHeight),
            contentCoordinate(canvasUnits, width, canvasWidth).coerceAtLeast(0.01f),
            contentCoordinate(canvasUnits, height, canvasHeight).coerceAtLeast(0.01f),
            if (contentWindow.optString("fitMode", source.optString("fitMode", "contain")) == "cover") "cover" else "contain",
            contentWindow.optBoolean("clipOverflow", true),
            contentWindow.optDouble("contentScale", 1.0).toFloat().coerceIn(0.1f, 5f),
            contentWindow.optDouble("contentOffsetX", 0.0).toFloat().coerceIn(-200f, 200f),
            contentWindow.optDouble("contentOffsetY", 0.0).toFloat().coerceIn(-200f, 200f),
            contentWindow.optDouble("borderRadius", 0.0).toFloat().coerceAtLeast(0f),
            mask
        )

        // A runtime widget list replaces the source list completely rather than merging with it.
        val widgetArray = runtime.optJSONArray("widgets") ?: source.optJSONArray("widgets") ?: JSONArray()
        val widgets = (0 until widgetArray.length()).mapNotNull { index ->
            fun widgetCoordinate(canvasUnits: Boolean, value: Double, size: Float): Float =
                (if (canvasUnits) value / size * 100.0 else value).toFloat()

            val widget = widgetArray.optJSONObject(index) ?: return@mapNotNull null
            val type = widget.optString("type", "")
            // Non-object entries and unknown widget types are skipped without error.
            if (type !in listOf("time-widget", "date-widget", "weather-widget")) return@mapNotNull null
            val widgetX = widget.optDouble("x", 0.0)
            val widgetY = widget.optDouble("y", 0.0)
            val widgetWidth = widget.optDouble("width", 10.0)
            val widgetHeight = widget.optDouble("height", 5.0)
            val widgetCanvasUnits = usesCanvasCoordinates(runtime, version, widget)
            TemplateWidget(
                type,
                widgetCoordinate(widgetCanvasUnits, widgetX, canvasWidth),
                widgetCoordinate(widgetCanvasUnits, widgetY, canvasHeight),
                widgetCoordinate(widgetCanvasUnits, widgetWidth, canvasWidth).coerceAtLeast(0.01f),
                widgetCoordinate(widgetCanvasUnits, widgetHeight, canvasHeight).coerceAtLeast(0.01f),
                widget.optDouble("rotation", 0.0).toFloat(),
                widget.optDouble("fontSize", 48.0).toFloat(),
                widget.optString("color", "#1E4380"),
                widget.optString("align", "left"),
                widget.optBoolean("bold", true),
                widget.optString("format", "12h"),
                widget.optBoolean("showCondition", false),
                widget.optBoolean("includesIcon", true)
            )
        }

        val name = source.optString("name", "Template")
        // Here "frameOverlay" counts as the flag only when it is a Boolean; a string or object is
        // an asset reference, read at line 127, and then the source flag applies.
        val frameOverlay = runtime.opt("frameOverlay")
        val frameOverlayEnabled = if (frameOverlay is Boolean) frameOverlay else source.optBoolean("frameOverlay", false)
        return DisplayTemplate(
            id,
            name,
            orientation,
            assetUrl,
            backgroundAssetUrl,
            frameOverlayAssetUrl,
            frameOverlayEnabled,
            canvasWidth,
            canvasHeight,
            window,
            widgets
        )
    }

    /**
     * The raw response goes to TrialBridge before OfflineBridge.gate runs; everything after reads
     * only the gated object.
     */
    private fun parsePlayerResponse(base: String, response: JSONObject): PlayerResponse {
        TrialBridge.response(this, base, response)
        val gated = OfflineBridge.gate(this, base, response)
        // The manifest may be nested under "manifest" or be the top-level object itself.
        val manifest = gated.optJSONObject("manifest") ?: gated
        val items = manifest.optJSONObject("playlist")?.optJSONArray("items") ?: JSONArray()
        val playlist = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            PlaylistItem(
                item.optString("mediaId", item.optString("id", "")),
                absoluteUrl(base, item.getString("url")),
                item.optString("type", "image"),
                item.optLong("durationSeconds", 10L),
                item.optString("sha256", ""),
                item.optString("name", "")
            )
        }
        val deviceToken = gated.optString("deviceToken", "")
        val recoveryCredential = gated.optJSONObject("pairing")?.optString("recoveryCredential", "") ?: ""
        val orientation = manifest.optString("orientation", "")
        // hasTemplate can be true while template is null, when the key is present but is not an
        // object or parseDisplayTemplate rejected it.
        val hasTemplate = manifest.has("template")
        val template = manifest.optJSONObject("template")?.let { parseDisplayTemplate(base, it) }
        return PlayerResponse(deviceToken, recoveryCredential, orientation, playlist, hasTemplate, template)
    }
}
