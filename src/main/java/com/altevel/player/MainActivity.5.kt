package com.altevel.player

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    companion object

    private var playbackImmersive = false
    private val appStartedAtMs = SystemClock.elapsedRealtime()

    private fun appVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty().ifBlank { "unknown" }
    } catch (e: Throwable) { "unknown" }

    private fun applyPlaybackImmersiveMode() {
        val immersive = playbackImmersive
        // Content is drawn under the system bars only in immersive mode.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, !immersive)
        val controller = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
        // Hidden bars can still be revealed briefly by a swipe.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (immersive) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun cacheSnapshot(currentItem: PlaylistItem?): JSONObject = OfflineBridge.cache(this, currentItem)

    internal fun cachedTemplateAssets(template: DisplayTemplate): TemplateAssets? {
        // Any declared asset missing from the cache makes the whole set unavailable (null), so a
        // template is never shown with only some of its layers.
        val background = template.backgroundAssetUrl
            ?.let { cachedAsset(this, template, "background", it) ?: return null }
        val overlay = template.frameOverlayAssetUrl
            ?.let { cachedAsset(this, template, "overlay", it) ?: return null }
        // The primary asset stands in for a legacy frame overlay, or for the
        // background when the template has no other asset.
        val primaryAsOverlay = overlay == null && template.legacyFrameOverlay
        val primaryAsBackground = background == null && overlay == null && !template.legacyFrameOverlay
        val assetUrl = template.assetUrl
        val primary = if ((primaryAsOverlay || primaryAsBackground) && assetUrl != null) {
            cachedAsset(this, template, "primary", assetUrl) ?: return null
        } else null
        val resolvedBackground = background ?: primary.takeIf { primaryAsBackground }
        val resolvedOverlay = overlay ?: primary.takeIf { primaryAsOverlay }
        return if (resolvedBackground != null || resolvedOverlay != null) {
            TemplateAssets(resolvedBackground, resolvedOverlay)
        } else null
    }

    private fun cachedAsset(
        activity: MainActivity,
        template: DisplayTemplate,
        role: String,
        assetUrl: String
    ): File? =
        activity.cachedTemplateFile(template, role, assetUrl).takeIf {
            // An empty file counts as absent, so a zero-length leftover is never used as an asset.
            it.isFile && it.length() > 0L
        }

    private fun cachedTemplateFile(
        template: DisplayTemplate,
        role: String,
        assetUrl: String
    ): File = OfflineBridge.cachedFile(this, template, role, assetUrl) ?: run {
        val directory = filesDir.resolve("template-cache").apply { mkdirs() }
        // The id goes into a file name, so characters outside this set become "_" and it is capped
        // at 80 characters.
        val id = template.id.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
        // The hex hash of the URL keeps different URLs for the same template and role in separate
        // files. Distinct URLs can still share a hash.
        val suffix = Integer.toHexString(assetUrl.hashCode())
        directory.resolve("$id-$role-$suffix.img")
    }

    internal suspend fun captureCurrentFrame(): JSONObject = withContext(Dispatchers.Main.immediate) {
        val decor = window.decorView
        val sourceWidth = decor.width
        val sourceHeight = decor.height
        if (sourceWidth <= 0 || sourceHeight <= 0) throw IllegalStateException("Renderer frame is unavailable")
        val bitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888)
        // The callback resumes only while the coroutine is still active, so a result arriving
        // after cancellation is dropped.
        val result = suspendCancellableCoroutine<Int> { continuation ->
            LegacyApi21.copy(window, bitmap, { result -> if (continuation.isActive) continuation.resume(result) }, Handler(Looper.getMainLooper()))
        }
        if (result != PixelCopy.SUCCESS) {
            // The bitmap is released before throwing so a failed capture does not hold a
            // full-screen buffer.
            bitmap.recycle()
            throw IllegalStateException("Renderer frame capture failed ($result)")
        }
        val maxDimension = 480f
        // The longer side is scaled to at most 480 and smaller frames are never enlarged. For
        // example, 1920x1080 gives a ratio of 0.25 and an image of 480x270.
        val ratio = minOf(1f, maxDimension / maxOf(sourceWidth, sourceHeight))
        val width = (sourceWidth * ratio).toInt().coerceAtLeast(1)
        val height = (sourceHeight * ratio).toInt().coerceAtLeast(1)
        val scaled = if (width == sourceWidth && height == sourceHeight) {
            bitmap
        } else Bitmap.createScaledBitmap(bitmap, width, height, true)
        val bytes = ByteArrayOutputStream().use { stream ->
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 55, stream)) {
                throw IllegalStateException("Renderer frame encoding failed")
            }
            stream.toByteArray()
        }
        // scaled may be the same object as bitmap, so it is recycled separately only when it is a
        // distinct copy.
        if (scaled !== bitmap) scaled.recycle()
        bitmap.recycle()
        // The limit is checked on the encoded JPEG bytes, before Base64 adds about a third.
        if (bytes.size > 300_000) {
            throw IllegalStateException("Renderer frame exceeds the safe payload limit")
        }
        JSONObject()
            .put("source", "APP_RENDERER")
            .put("mimeType", "image/jpeg")
            .put("encoding", "base64")
            .put("width", width)
            .put("height", height)
            .put("capturedAt", System.currentTimeMillis())
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    internal fun clearPairing(prefs: android.content.SharedPreferences) {
        // commit() writes synchronously, so the pairing is gone from storage when this returns.
        prefs.edit().remove("token").remove("recovery").remove("playlist").commit()
    }

    internal fun diagnosticsSnapshot(
        currentItem: PlaylistItem?,
        playlistItemCount: Int,
        telemetry: PlaybackTelemetry,
        orientation: String
    ): JSONObject = JSONObject()
        .put("playerPlatform", "ANDROID")
        .put("playerVersion", appVersion())
        .put("orientation", orientation)
        .put("localIp", localIpAddress())
        .put("uptimeMs", (SystemClock.elapsedRealtime() - appStartedAtMs).coerceAtLeast(0))
        .put("playlistItemCount", playlistItemCount.coerceAtLeast(0))
        .put("currentContentId", currentItem?.mediaId.orEmpty())
        .put("currentContentType", currentItem?.type.orEmpty())
        .put("playbackStatus", telemetry.status)
        .put("positionMs", telemetry.positionMs)
        .put("durationMs", telemetry.durationMs)
        .put("cache", cacheSnapshot(currentItem))

    private fun directorySize(directory: File): Long = runCatching {
        // An unreadable or missing directory counts as 0 bytes instead of failing the snapshot.
        if (!directory.isDirectory) 0L
        else directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }.getOrDefault(0L)

    private fun ensureTemplateAsset(
        template: DisplayTemplate,
        role: String,
        assetUrl: String,
        token: String,
    ): File {
        // A file from OfflineBridge wins. The download below runs only when it yields null.
        OfflineBridge.ensureFile(this, template, role, assetUrl, token)?.let { return it }
        val target = cachedTemplateFile(template, role, assetUrl)
        // A non-empty cached file is reused as is and is not downloaded again.
        if (target.isFile && target.length() > 0L) return target
        // The body is written to a .tmp file first, so an interrupted download never leaves a
        // partial file under the name the cache check accepts.
        val temporary = File(target.parentFile, "${target.name}.tmp")
        val connection = URL(assetUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer device:$token")
        val status = connection.responseCode
        if (status !in 200..299) {
            throw IllegalStateException("Template $role asset request failed ($status)")
        }
        connection.inputStream.use { input ->
            FileOutputStream(temporary).use { output -> input.copyTo(output) }
        }
        if (!temporary.isFile || temporary.length() == 0L) {
            throw IllegalStateException("Template $role asset is empty")
        }
        if (target.exists()) target.delete()
        // If rename fails, the file is copied over the target and the temporary file removed.
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
        return target
    }

    internal fun ensureTemplateAssets(template: DisplayTemplate, token: String): TemplateAssets {
        val background = template.backgroundAssetUrl
            ?.let { ensureTemplateAsset(template, "background", it, token) }
        val overlay = template.frameOverlayAssetUrl
            ?.let { ensureTemplateAsset(template, "overlay", it, token) }
        val primaryAsOverlay = overlay == null && template.legacyFrameOverlay
        val primaryAsBackground = background == null && overlay == null && !template.legacyFrameOverlay
        val assetUrl = template.assetUrl
        // Same selection rules as cachedTemplateAssets, but a missing asset is downloaded here,
        // and a template left with no layer throws instead of returning null.
        val primary = if ((primaryAsOverlay || primaryAsBackground) && assetUrl != null) {
            ensureTemplateAsset(template, "primary", assetUrl, token)
        } else null
        val resolvedBackground = background ?: primary.takeIf { primaryAsBackground }
        val resolvedOverlay = overlay ?: primary.takeIf { primaryAsOverlay }
        if (resolvedBackground == null && resolvedOverlay == null) {
            throw IllegalStateException("Template has no runtime asset")
        }
        return TemplateAssets(resolvedBackground, resolvedOverlay)
    }

    internal fun fetchWeather(base: String, token: String): String {
        val connection = URL("$base/api/player/weather").openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        if (token.isNotEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer device:$token")
        }
        val status = connection.responseCode
        if (status !in 200..299) throw IllegalStateException("Weather unavailable")
        val temperature = JSONObject(connection.inputStream.bufferedReader().readText())
            .optDouble("temperature", Double.NaN)
        // A missing or non-numeric temperature gives an empty string. toInt() truncates toward
        // zero, so 21.7 becomes "21°" and -3.6 becomes "-3°".
        return if (temperature.isNaN()) "" else "${temperature.toInt()}°"
    }

}
