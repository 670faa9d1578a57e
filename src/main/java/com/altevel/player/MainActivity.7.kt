package com.altevel.player

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private var playbackImmersive = false

    // Commands may sit at the top level or under "runtime"; malformed entries are skipped.
    internal fun parseRuntimeCommands(response: JSONObject): List<RuntimeCommand> {
        // A top-level "commands" array wins over "runtime.commands". If neither is present, the
        // result is an empty list.
        val array = response.optJSONArray("commands")
            ?: response.optJSONObject("runtime")?.optJSONArray("commands")
            ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val entry = array.optJSONObject(index) ?: return@mapNotNull null
            val id = entry.optString("id", "")
            // Locale.ROOT keeps the uppercasing the same on every device locale; a locale-specific
            // rule could change how "i" is uppercased.
            val type = entry.optString("type", "").uppercase(Locale.ROOT)
            // The id must be 1 to 128 characters from letters, digits and ". _ : -". It has no
            // '/', '?' or whitespace, so it can go straight into the command URL path. Entries
            // with a bad id or a blank type are dropped silently.
            if (!Regex("[A-Za-z0-9._:-]{1,128}").matches(id) || type.isBlank()) return@mapNotNull null
            RuntimeCommand(id, type, entry.optJSONObject("payload") ?: JSONObject())
        }
    }

    private fun playerCapabilities(): JSONObject {
        return JSONObject()
            .put("syncNow", true)
            .put("reloadContent", true)
            .put("restartRenderer", true)
            .put("requestDiagnostics", true)
            .put("repairConnection", true)
            .put("requestFrame", true)
            .put("remoteDesktop", false)
            .put("liveStreaming", false)
    }

    internal fun postCommandLifecycle(base: String, token: String, result: RuntimeCommandResult) {
        // Only "RECEIVED" is acknowledged. Every other status, failures included, is posted to the
        // complete endpoint.
        val action = if (result.status == "RECEIVED") "ack" else "complete"
        postJson("$base/api/player/commands/${result.id}/$action", result.toJson(), token)
    }

    internal fun postJson(url: String, payload: JSONObject, token: String = ""): JSONObject {
        TrialBridge.request(this, url, payload)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Content-Type", "application/json")
        if (token.isNotEmpty()) {
            // A non-empty token is sent with a "device:" prefix. Calls without a token, such as
            // recovery, send no Authorization header.
            connection.setRequestProperty("Authorization", "Bearer device:$token")
        }
        connection.doOutput = true
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        // Reading responseCode sends the request. Non-2xx bodies come from errorStream, which may
        // be null; the null then reads as "{}".
        val responseCode = connection.responseCode
        val stream: InputStream? =
            if (responseCode in 200..299) connection.inputStream else connection.errorStream
        // An unreadable or malformed body is treated as an empty object.
        val body = try {
            val text = stream?.bufferedReader(Charsets.UTF_8)?.readText()
            JSONObject(text.orEmpty().ifEmpty { "{}" })
        } catch (_: Exception) {
            JSONObject()
        }
        if (responseCode in 200..299) return body
        // Only these two codes become typed exceptions. Any other failure, including one with an
        // unreadable body, becomes IllegalStateException with the server's "error" text or the
        // default message.
        when (body.optString("code")) {
            "PAIRING_REVOKED" -> throw PairingRevokedException()
            "PAIRING_REQUIRED" -> throw PairingRequiredException()
        }
        throw IllegalStateException(body.optString("error", "Player request failed"))
    }

    internal fun recoverPairing(base: String, recovery: String): PlayerResponse {
        val payload = JSONObject()
            .put("recoveryCredential", recovery)
            .put("device", "Android Player")
            .put("platform", "ANDROID")
            .put("playerVersion", appVersion())
        return parsePlayerResponse(base, postJson("$base/api/player/recover", payload))
    }

    internal fun runtimePayload(
        currentItem: PlaylistItem?,
        telemetry: PlaybackTelemetry,
        template: DisplayTemplate?,
        templateCached: Boolean,
        templateError: String,
        orientation: String,
        lastError: String,
        selfHealing: SelfHealingState,
        commandResults: List<RuntimeCommandResult>,
    ): JSONObject {
        HealingBridge.select(currentItem)
        val currentContent = JSONObject()
            .put("type", currentItem?.type.orEmpty())
            .put("id", currentItem?.mediaId.orEmpty())
            .put("name", currentItem?.name.orEmpty())
            .put("status", if (currentItem == null) "IDLE" else telemetry.status)
            .put("positionMs", if (currentItem == null) 0L else telemetry.positionMs)
            .put("durationMs", if (currentItem == null) 0L else telemetry.durationMs)
        // A template error outranks the cached flag, so a cached template with an error reports
        // "ERROR".
        val templateStatus = when {
            templateError.isNotBlank() -> "ERROR"
            templateCached -> "READY"
            else -> "LOADING"
        }
        // JSONObject.NULL keeps the "template" key present as null. Putting a Kotlin null would
        // remove the key instead.
        val templateJson: Any = template?.let {
            JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("status", templateStatus)
                .put("cached", templateCached)
                .put("error", templateError.take(500))
        } ?: JSONObject.NULL
        val state = when {
            // An error outranks playback, so a current item with a non-blank lastError still
            // reports "ERROR".
            telemetry.status == "ERROR" || lastError.isNotBlank() -> "ERROR"
            currentItem != null -> "PLAYING"
            else -> "IDLE"
        }
        val results = JSONArray()
        for (result in commandResults) {
            results.put(result.toJson())
        }
        return JSONObject()
            .put("protocolVersion", 1)
            .put("playerPlatform", "ANDROID")
            .put("playerVersion", appVersion())
            .put("runtimeVersion", 1)
            .put("mode", "PLAYBACK")
            .put("state", state)
            .put("currentContent", currentContent)
            .put("template", templateJson)
            .put("cache", cacheSnapshot(currentItem))
            .put("orientation", orientation)
            .put("localIp", localIpAddress())
            .put("lastError", lastError.take(500))
            .put("selfHealing", selfHealingPayload(selfHealing))
            .put("capabilities", playerCapabilities())
            .put("commandResults", results)
    }

    internal fun saveItems(prefs: SharedPreferences, items: List<PlaylistItem>) {
        val array = JSONArray()
        for (item in items) {
            array.put(
                JSONObject()
                    .put("mediaId", item.mediaId)
                    .put("url", item.url)
                    .put("type", item.type)
                    .put("duration", item.durationSeconds)
                    .put("sha256", item.sha256)
                    .put("name", item.name),
            )
        }
        prefs.edit().putString("playlist", array.toString()).apply()
    }

    internal fun saveSelfHealingState(
        prefs: SharedPreferences,
        state: SelfHealingState,
        synchronous: Boolean,
    ): Boolean {
        val editor = prefs.edit()
            .putString("runtimeSelfHealingState", selfHealingPayload(state).toString())
        return if (synchronous) {
            // commit blocks and reports whether the write succeeded. apply returns at once, so
            // true here only means the write was queued.
            editor.commit()
        } else {
            editor.apply()
            true
        }
    }

    private fun saveTemplate(prefs: SharedPreferences, template: DisplayTemplate) {
        val contentWindow = template.contentWindow
        val widgets = JSONArray()
        for (widget in template.widgets) {
            widgets.put(
                JSONObject()
                    .put("type", widget.type)
                    .put("x", widget.x)
                    .put("y", widget.y)
                    .put("width", widget.width)
                    .put("height", widget.height)
                    .put("rotation", widget.rotation)
                    .put("fontSize", widget.fontSize)
                    .put("color", widget.color)
                    .put("align", widget.align)
                    .put("bold", widget.bold)
                    .put("format", widget.format)
                    .put("showCondition", widget.showCondition)
                    .put("includesIcon", widget.includesIcon),
            )
        }
        val window = JSONObject()
            .put("x", contentWindow.x)
            .put("y", contentWindow.y)
            .put("width", contentWindow.width)
            .put("height", contentWindow.height)
            .put("fitMode", contentWindow.fitMode)
            .put("clipOverflow", contentWindow.clipOverflow)
            .put("contentScale", contentWindow.contentScale)
            .put("contentOffsetX", contentWindow.contentOffsetX)
            .put("contentOffsetY", contentWindow.contentOffsetY)
            .put("borderRadius", contentWindow.borderRadius)
        contentWindow.mask?.let { mask ->
            window.put(
                "mask",
                JSONObject()
                    .put("pathData", mask.pathData)
                    .put("coordinateSpace", mask.coordinateSpace)
                    .put("viewportWidth", mask.viewportWidth)
                    .put("viewportHeight", mask.viewportHeight),
            )
        }
        val runtime = JSONObject()
            .put("version", 2)
            .put("coordinateSpace", "percent")
            .put(
                "canvas",
                JSONObject()
                    .put("width", template.canvasWidth)
                    .put("height", template.canvasHeight),
            )
            .put("contentWindow", window)
            .put("widgets", widgets)
            .put("frameOverlay", template.legacyFrameOverlay)
        // Optional asset URLs are left out when null instead of being written as JSON null.
        template.backgroundAssetUrl?.let { runtime.put("backgroundAssetUrl", it) }
        template.frameOverlayAssetUrl?.let { runtime.put("frameOverlayAssetUrl", it) }
        val saved = JSONObject()
            .put("id", template.id)
            .put("name", template.name)
            .put("orientation", template.orientation)
            .put("runtime", runtime)
        template.assetUrl?.let { saved.put("assetUrl", it) }
        prefs.edit().putString("displayTemplate", saved.toString()).apply()
    }

    private fun savedItems(prefs: SharedPreferences): List<PlaylistItem> {
        // An offline snapshot takes precedence over the playlist stored in preferences.
        if (OfflineBridge.hasSnapshot(this)) {
            return OfflineBridge.savedItems(this)
        }
        return try {
            // "url" is required. One bad entry throws and discards the whole list, not just that
            // entry. Missing fields default to type "image" and a duration of 10 seconds.
            val array = JSONArray(prefs.getString("playlist", "[]"))
            (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                PlaylistItem(
                    entry.optString("mediaId", ""),
                    entry.getString("url"),
                    entry.optString("type", "image"),
                    entry.optLong("duration", 10L),
                    entry.optString("sha256", ""),
                    entry.optString("name", ""),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun savedTemplate(prefs: SharedPreferences): DisplayTemplate? {
        if (OfflineBridge.hasSnapshot(this)) {
            return OfflineBridge.savedTemplate(this)
        }
        try {
            // An empty or unparsable stored template yields null rather than an exception.
            val saved = prefs.getString("displayTemplate", "").orEmpty()
            if (saved.isNotEmpty()) {
                return parseDisplayTemplate("", JSONObject(saved))
            }
        } catch (_: Exception) {
        }
        return null
    }

    private fun selfHealingPayload(state: SelfHealingState): JSONObject {
        return JSONObject()
            .put("status", state.status)
            .put("lastReason", state.lastReason)
            .put("lastAction", state.lastAction)
            .put("lastResult", state.lastResult)
            .put("attempts", state.attempts)
            .put("maxAttempts", state.maxAttempts)
            .put("consecutiveFailures", state.consecutiveFailures)
            .put("nextAttemptAt", state.nextAttemptAt)
            .put("lastActionAt", state.lastActionAt)
            .put("lastSuccessAt", state.lastSuccessAt)
            .put("cooldownUntil", state.cooldownUntil)
    }

    private fun setPlaybackImmersiveMode(active: Boolean) {
        playbackImmersive = active
        applyPlaybackImmersiveMode()
    }

    private fun templateWidgetValues(template: DisplayTemplate, weather: String): Map<String, String> {
        val now = Date()
        // Values are keyed by widget type, so two widgets of the same type collapse into one entry
        // and the last one wins.
        return template.widgets.associate { widget ->
            widget.type to when (widget.type) {
                "time-widget" -> {
                    // Only "24h" gives 24-hour time. Anything else is 12-hour, e.g. 13:05 shows as
                    // "1:05 PM" in an English locale.
                    val pattern = if (widget.format == "24h") "HH:mm" else "h:mm a"
                    SimpleDateFormat(pattern, Locale.getDefault()).format(now)
                }
                "date-widget" -> SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(now)
                "weather-widget" -> weather
                else -> ""
            }
        }
    }

    internal fun videoTelemetry(player: ExoPlayer, item: PlaylistItem, error: String): PlaybackTelemetry {
        // Falls back to the playlist duration when the player does not know the length yet.
        val durationMs = player.duration.takeIf { it != C.TIME_UNSET && it > 0L }
            ?: (item.durationSeconds.coerceAtLeast(1L) * 1000)
        // Position is clamped to 0..durationMs, so it never exceeds the reported length.
        val positionMs = player.currentPosition.coerceAtLeast(0L).coerceAtMost(durationMs)
        val status = when {
            // Checks run in order. An error wins over playing, and READY while not playing is
            // reported as PAUSED.
            error.isNotBlank() || player.playerError != null -> "ERROR"
            player.isPlaying -> "PLAYING"
            player.playbackState == Player.STATE_BUFFERING -> "BUFFERING"
            player.playbackState == Player.STATE_READY -> "PAUSED"
            player.playbackState == Player.STATE_ENDED -> "ENDED"
            else -> "LOADING"
        }
        return PlaybackTelemetry(status, positionMs, durationMs, error)
    }
}
