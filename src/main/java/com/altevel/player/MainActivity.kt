/*
 * Runs a paired display player: until a device token exists it shows a pairing form, and after
 * that it plays a playlist of images and videos, either full screen or inside a template frame.
 * Player() holds the shared UI state as remembered MutableState holders and passes those same
 * holders to helper methods, which write network results into them and into SharedPreferences so
 * the next launch can start from saved data. The HTTP calls shown here go through postJson or a
 * direct HttpURLConnection, and parsePlayerResponse turns manifest-style answers into
 * PlayerResponse. While the device is paired, one loop refreshes the manifest every 20 seconds
 * under a Mutex that the server's sync command also takes. A second loop reports runtime state
 * every 10 seconds and runs the commands it receives. A new token restarts both loops because
 * their effects are keyed on it, so code that changes the token sets it after the state that
 * depends on it.
 */
package com.altevel.player

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.LayoutInflater
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.altevel.migration.MigrationStartup
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity instance keeps only the immersive flag, its start time, undelivered command results
 * and the lazily created media cache. recreate() builds a new instance, so all of these start
 * again from their initial values afterwards.
 */
class MainActivity : ComponentActivity() {
    /**
     * Static helpers that read and write Compose state holders. Helper methods outside the
     * composable can then update the same MutableState objects that Player() reads, and each write
     * schedules recomposition of those readers.
     */
    companion object {
        /**
         * Preference key for the id of a RESTART_RENDERER command that was accepted just before
         * recreate(). runSelfHealingLoop reads this key when it starts, reports the command as
         * completed and removes the key.
         */
        private const val PENDING_RESTART_COMMAND_ID: String = "pendingRuntimeRestartCommandId"
        /**
         * Wall-clock milliseconds at which that restart was requested. The value is echoed back as
         * requestedAt in the completion result, and 0 is used when the key is missing.
         */
        private const val PENDING_RESTART_REQUESTED_AT: String = "pendingRuntimeRestartRequestedAt"
        private const val PRODUCTION_API_ENDPOINT: String = "https://api.brightleaf.example"
        /**
         * Preference key for the JSON written by selfHealingPayload. loadSelfHealingState reads it
         * back, and saveSelfHealingState writes it.
         */
        private const val SELF_HEALING_STATE: String = "runtimeSelfHealingState"
        // The media cache evicts least recently used entries past 750 MiB.
        private const val MediaCacheBytes: Long = 786432000L

        /**
         * ImageContent writes LOADING, PLAYING or ERROR into this holder, and its telemetry
         * callbacks read the value back from here.
         */
        internal fun readImageStatus(state: MutableState<String>): String {
            return state.value
        }

        private fun writeImageStatus(state: MutableState<String>, value: String) {
            state.value = value
        }

        internal fun readImageError(state: MutableState<String>): String {
            return state.value
        }

        private fun writeImageError(state: MutableState<String>, value: String) {
            state.value = value
        }

        /**
         * Only PORTRAIT and LANDSCAPE are accepted. Any other value, including the empty string
         * that parsePlayerResponse produces when the manifest has no orientation, leaves both the
         * state and the stored preference unchanged.
         */
        internal fun applyOrientation(preferences: SharedPreferences, state: MutableState<String>, response: PlayerResponse) {
            if (response.orientation !in listOf("PORTRAIT", "LANDSCAPE")) {
                return
            }
            // The state is written first so the composition's orientation effect reacts right
            // away. apply() then persists the value asynchronously for the next launch.
            writeOrientation(state, response.orientation)
            preferences.edit().putString("orientation", response.orientation).apply()
        }

        /**
         * templatePresent separates a manifest that omits the template key, where nothing changes,
         * from one whose template is JSON null or fails to parse, where the shown template is
         * cleared.
         */
        internal fun applyTemplateResponse(
            preferences: SharedPreferences,
            mainActivity: MainActivity,
            templateState: MutableState<DisplayTemplate?>,
            templateErrorState: MutableState<String>,
            assetsState: MutableState<TemplateAssets?>,
            playerResponse: PlayerResponse,
            templateAssets: TemplateAssets?,
            templateError: String = ""
        ) {
            if (!playerResponse.templatePresent) {
                return
            }
            // The template and its error are replaced together. Because the error defaults to the
            // empty string, a successful asset load clears any earlier warning.
            writeTemplate(templateState, playerResponse.template)
            writeTemplateError(templateErrorState, templateError)
            // A null template also drops its assets and the stored copy, so savedTemplate returns
            // null on the next start, unless an OfflineBridge snapshot answers first.
            if (playerResponse.template == null) {
                writeAssets(assetsState, null)
                preferences.edit().remove("displayTemplate").apply()
            } else {
                // The template is stored before its assets are resolved. When the caller could not
                // open fresh assets, the files already on disk are used, and the result stays null
                // if any referenced file is missing.
                mainActivity.saveTemplate(preferences, playerResponse.template)
                writeAssets(assetsState, templateAssets ?: mainActivity.cachedTemplateAssets(playerResponse.template))
            }
        }

        internal fun readFlag(state: MutableState<Boolean>): Boolean {
            return state.value
        }

        private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        internal fun readLabel(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeLabel(state: MutableState<String>, value: String) {
            state.value = value
        }

        internal fun readSource(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeSource(state: MutableState<String>, value: String) {
            state.value = value
        }

        internal fun readPlaylist(state: MutableState<List<PlaylistItem>>): List<PlaylistItem> {
            return state.value
        }

        internal fun writePlaylist(state: MutableState<List<PlaylistItem>>, list: List<PlaylistItem>) {
            state.value = list
        }

        internal fun readIndex(state: MutableIntState): Int {
            return state.intValue
        }

        internal fun writeIndex(state: MutableIntState, value: Int) {
            state.intValue = value
        }

        internal fun readOrientation(state: MutableState<String>): String {
            return state.value
        }

        private fun writeOrientation(state: MutableState<String>, value: String) {
            state.value = value
        }

        internal fun readTemplate(state: MutableState<DisplayTemplate?>): DisplayTemplate? {
            return state.value
        }

        private fun writeTemplate(state: MutableState<DisplayTemplate?>, template: DisplayTemplate?) {
            state.value = template
        }

        internal fun readAssets(state: MutableState<TemplateAssets?>): TemplateAssets? {
            return state.value
        }

        private fun writeAssets(state: MutableState<TemplateAssets?>, templateAssets: TemplateAssets?) {
            state.value = templateAssets
        }

        /**
         * Every read also hands the value to HealingBridge.templateError. Player calls this during
         * each composition of its playback branch, so the bridge sees the current template error
         * even when the banner is hidden.
         */
        internal fun readTemplateError(state: MutableState<String>): String {
            val value: String = state.value
            HealingBridge.templateError(value)
            return value
        }

        private fun writeTemplateError(state: MutableState<String>, value: String) {
            state.value = value
        }

        private fun readMessage(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeMessage(state: MutableState<String>, value: String) {
            state.value = value
        }

        internal fun readCaption(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeCaption(state: MutableState<String>, value: String) {
            state.value = value
        }

        internal fun readTitle(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeTitle(state: MutableState<String>, value: String) {
            state.value = value
        }

        private fun readOverlayVisible(state: MutableState<Boolean>): Boolean {
            return state.value
        }

        // Every telemetry update is also reported to the self-healing bridge.
        internal fun writeTelemetry(state: MutableState<PlaybackTelemetry>, telemetry: PlaybackTelemetry) {
            HealingBridge.observe(telemetry)
            state.value = telemetry
        }
    }

    /**
     * Whether the system bars should be hidden. Player sets it through a SideEffect to true
     * whenever a token exists, and onResume and a regained window focus apply it again.
     */
    private var playbackImmersive: Boolean = false
    /**
     * Monotonic time at which this instance was created. diagnosticsSnapshot reports uptime from
     * this point, so the reported uptime restarts after recreate().
     */
    private val appStartedAtMs = SystemClock.elapsedRealtime()

    /**
     * Only the type "video" plays as video. Every other type, including unknown ones, is shown as
     * an image, and both fill the screen with the contain fit.
     */
    @Composable
    private fun FullScreenMedia(item: PlaylistItem, token: String, onFinished: () -> Unit, onTelemetry: (PlaybackTelemetry) -> Unit) {
        if (item.type == "video") {
            VideoContent(item, token, "contain", Modifier.fillMaxSize(), onFinished, onTelemetry)
        } else {
            ImageContent(item, token, "contain", Modifier.fillMaxSize(), onFinished, onTelemetry)
        }
    }

    /**
     * Shows one image through Coil and publishes a PlaybackTelemetry on each loading, success or
     * error callback, while imageContentTelemetry, started in a LaunchedEffect, controls how long
     * the image stays before onFinished.
     */
    @Composable
    fun ImageContent(
        item: PlaylistItem,
        token: String,
        fit: String,
        modifier: Modifier,
        onFinished: () -> Unit,
        onTelemetry: (PlaybackTelemetry) -> Unit
    ) {
        // Runs on every composition of this content, not only when the item changes.
        HealingBridge.select(item)
        // The status and error holders are keyed by mediaId and url, so moving to another item
        // starts again from LOADING with no error.
        val status: MutableState<String> = remember(item.mediaId, item.url) { mutableStateOf("LOADING") }
        val errorMessage: MutableState<String> = remember(item.mediaId, item.url) { mutableStateOf("") }
        // Keyed on the same pair, so a new item cancels the previous timer coroutine before a new
        // one starts.
        LaunchedEffect(item.mediaId, item.url) {
            // Keep the image on screen for its configured duration, then move on.
            imageContentTelemetry(this, item, onTelemetry, onFinished, status, errorMessage)
        }
        // The image request carries the device token as a bearer header. Memory, disk and network
        // caching are enabled, so a repeated image can be served from Coil's caches.
        val request: ImageRequest = ImageRequest.Builder(this)
            .data(item.url)
            .addHeader("Authorization", "Bearer device:" + token)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .build()
        // Only "cover" crops the image to fill the area. Any other fit, including "contain",
        // scales the whole image inside the area.
        val scale: ContentScale = if (fit == "cover") ContentScale.Crop else ContentScale.Fit
        // Every callback reports a duration of max(durationSeconds, 1) seconds in milliseconds, so
        // 0 or negative becomes 1000 ms and 15 becomes 15000 ms.
        AsyncImage(
            model = request,
            contentDescription = "Brightleaf content",
            modifier = modifier,
            onLoading = {
                writeImageStatus(status, "LOADING")
                writeImageError(errorMessage, "")
                onTelemetry(
                    PlaybackTelemetry(
                        readImageStatus(status),
                        durationMs = item.durationSeconds.coerceAtLeast(1L) * 1000
                    )
                )
            },
            onSuccess = {
                writeImageStatus(status, "PLAYING")
                writeImageError(errorMessage, "")
                onTelemetry(
                    PlaybackTelemetry(
                        readImageStatus(status),
                        durationMs = item.durationSeconds.coerceAtLeast(1L) * 1000
                    )
                )
            },
            onError = { state ->
                writeImageStatus(status, "ERROR")
                writeImageError(errorMessage, state.result.throwable.message?.take(500) ?: "Image decode failed")
                onTelemetry(
                    PlaybackTelemetry(
                        readImageStatus(status),
                        durationMs = item.durationSeconds.coerceAtLeast(1L) * 1000,
                        error = readImageError(errorMessage)
                    )
                )
            },
            contentScale = scale
        )
    }


    private fun readCounter(state: MutableIntState): Int = state.intValue

    private fun writeCounter(state: MutableIntState, value: Int) { state.intValue = value }

    private fun readTelemetry(state: MutableState<PlaybackTelemetry>): PlaybackTelemetry = state.value


    private fun readHealing(state: MutableState<SelfHealingState>): SelfHealingState = state.value

    private fun writeHealing(state: MutableState<SelfHealingState>, healing: SelfHealingState) { state.value = healing }

    private fun readCode(state: MutableState<String>): String = state.value

    private fun writeCode(state: MutableState<String>, value: String) { state.value = value }

    /**
     * Pairs the device on a plain background thread and then applies the result on the UI thread.
     * The early return blocks a second submit while one is in flight, or when the code is blank
     * after trimming.
     */
    private fun onPairSubmit(preferences: SharedPreferences, code: MutableState<String>, endpoint: String, token: MutableState<String>, recovery: MutableState<String>, status: MutableState<String>, pairing: MutableState<Boolean>, items: MutableState<List<PlaylistItem>>, template: MutableState<DisplayTemplate?>, templateAssets: MutableState<TemplateAssets?>, templateStatus: MutableState<String>, orientation: MutableState<String>) {
        if (pairing.value || code.value.isBlank()) return
        // Set before the thread starts, so a second tap during the same frame already sees the
        // busy flag.
        pairing.value = true
        Thread({
            try {
                // The code is trimmed again here. The code field only strips leading spaces, so
                // trailing ones would otherwise reach the server.
                val response = pairDevice(endpoint, code.value.trim(), recovery.value)
                // The server may omit a new recovery credential. In that case the credential
                // already held is kept.
                val storedRecovery = response.recoveryCredential.ifEmpty { recovery.value }
                var openedAssets: TemplateAssets? = null
                var templateError = ""
                // A template asset download failure does not fail pairing. Its message becomes the
                // template error, and files that were cached earlier are used instead when all of
                // them exist.
                response.template?.let { metadata ->
                    try {
                        openedAssets = ensureTemplateAssets(metadata, response.deviceToken)
                    } catch (e: Exception) {
                        templateError = e.message ?: "Template asset failed"
                        openedAssets = cachedTemplateAssets(metadata)
                    }
                }
                // commit() runs synchronously, so the outcome is known before the UI switches. On
                // false, the session still pairs, but the token may not survive a restart, and the
                // user is told so.
                val committed = preferences.edit()
                    .putString("endpoint", endpoint)
                    .putString("token", response.deviceToken)
                    .putString("recovery", storedRecovery)
                    .commit()
                // All state writes happen in one main-thread task, so the next composition sees
                // the token, the playlist and the template together.
                runOnUiThread {
                    token.value = response.deviceToken
                    recovery.value = storedRecovery
                    items.value = response.items
                    saveItems(preferences, response.items)
                    applyOrientation(preferences, orientation, response)
                    applyTemplateResponse(preferences, this, template, templateStatus, templateAssets, response, openedAssets, templateError)
                    status.value = if (committed) "" else "Connected, but persistent credential storage failed."
                    pairing.value = false
                }
            } catch (e: Exception) { runOnUiThread { pairing.value = false; status.value = pairingErrorMessage(e) } }
        }).start()
    }

    /**
     * Wraps around to the start: with 3 items, index 2 becomes 0. An empty playlist leaves the
     * index as it is.
     */
    private fun advanceIndex(items: MutableState<List<PlaylistItem>>, index: MutableIntState) { if (items.value.isNotEmpty()) index.intValue = (index.intValue + 1) % items.value.size }

    /**
     * Sends a heartbeat and applies its manifest while holding refreshMutex, so the 20-second poll
     * and a SYNC_NOW command never apply two manifests at once. Returns the parsed PlayerResponse,
     * and exceptions from postJson, such as PairingRevokedException, propagate to the caller.
     */
    private suspend fun refreshManifest(refreshMutex: Mutex, preferences: SharedPreferences, endpoint: String, token: MutableState<String>, recovery: MutableState<String>, status: MutableState<String>, items: MutableState<List<PlaylistItem>>, index: MutableIntState, orientation: MutableState<String>, template: MutableState<DisplayTemplate?>, templateStatus: MutableState<String>, templateAssets: MutableState<TemplateAssets?>) = refreshMutex.withLock {
        val latest = withContext(Dispatchers.IO) { heartbeat(endpoint, token.value) }
        val metadata = latest.template
        var openedAssets: TemplateAssets? = null
        var templateError = ""
        // Assets are fetched only for a template that is present and parsed. A failed fetch falls
        // back to files already cached and records the error for applyTemplateResponse.
        if (latest.templatePresent && metadata != null) {
            try {
                openedAssets = withContext(Dispatchers.IO) {
                    ensureTemplateAssets(metadata, token.value)
                }
            } catch (e: Exception) {
                templateError = e.message ?: "Template asset failed"
                openedAssets = cachedTemplateAssets(metadata)
            }
        }
        // A new recovery credential replaces the in-memory one only after it is stored. A failed
        // commit keeps the old credential and reports the problem in the status holder instead.
        if (latest.recoveryCredential.isNotEmpty() && latest.recoveryCredential != recovery.value) {
            if (preferences.edit().putString("recovery", latest.recoveryCredential).commit()) recovery.value = latest.recoveryCredential
            else status.value = "Pairing is active, but recovery migration could not be stored."
        }
        // The playlist is replaced and playback restarts at index 0 only when the new list differs
        // from the current one, so an unchanged manifest leaves the current item playing.
        if (latest.items != items.value) { items.value = latest.items; index.intValue = 0; saveItems(preferences, latest.items) }
        applyOrientation(preferences, orientation, latest)
        applyTemplateResponse(preferences, this, template, templateStatus, templateAssets, latest, openedAssets, templateError)
        latest
    }



    // ── Self-healing state ────────────────────────────────────────────────────────
    // Results not yet delivered; held here so that they outlive a loop that a repair's new token
    // restarts.
    private val pending = mutableListOf<PendingRuntimeCommand>()

    // Reports the runtime state every 10 seconds while the composition is active, runs the commands
    // that the server returns, and applies the self-healing policy's next action.
    private suspend fun runSelfHealingLoop(
        prefs: SharedPreferences,
        endpoint: String,
        token: MutableState<String>,
        recovery: MutableState<String>,
        items: MutableState<List<PlaylistItem>>,
        index: MutableIntState,
        telemetry: MutableState<PlaybackTelemetry>,
        template: MutableState<DisplayTemplate?>,
        templateAssets: MutableState<TemplateAssets?>,
        templateError: MutableState<String>,
        orientation: MutableState<String>,
        lastError: MutableState<String>,
        selfHealing: MutableState<SelfHealingState>,
        reload: () -> Unit,
        sync: suspend () -> Unit,
    ) {
        // Trailing slashes are removed so the command URLs built from base do not contain a double
        // slash.
        val base = endpoint.trimEnd('/')
        suspend fun complete(command: RuntimeCommand, result: RuntimeCommandResult) {
            // A result whose post failed travels in the next payload's commandResults.
            if (withContext(Dispatchers.IO) { runPostCommandLifecycle(this@MainActivity, base, result, token) }.isFailure) {
                pending += PendingRuntimeCommand(command, result)
            }
        }
        // A renderer restart requested before this launch is completed now.
        prefs.getString(PENDING_RESTART_COMMAND_ID, "").orEmpty().takeIf { it.isNotEmpty() }?.let { id ->
            val requestedAt = prefs.getLong(PENDING_RESTART_REQUESTED_AT, 0L)
            // The command is rebuilt with an empty payload. If its completion post fails,
            // complete() queues it, so the result still goes out with a later report.
            complete(RuntimeCommand(id, "RESTART_RENDERER", JSONObject()), RuntimeCommandResult(id, "COMPLETED", result = JSONObject().put("requestedAt", requestedAt)))
            // The keys are cleared whether or not the post succeeded. A failed result is already
            // held in pending and must not be reported twice by a later launch.
            prefs.edit().remove(PENDING_RESTART_COMMAND_ID).remove(PENDING_RESTART_REQUESTED_AT).commit()
        }
        // Loops until the coroutine is cancelled, which happens when the token or endpoint key of
        // Player's effect changes or when the composition leaves.
        while (currentCoroutineContext().isActive) {
            // Snapshot of the queued results. Only these are removed after a successful report, so
            // a result queued during this pass waits for the next one.
            val sent = pending.toList()
            val commands = try {
                val payload = payloadRequest(
                    currentItem = items.value.getOrNull(index.intValue),
                    telemetrySnapshot = telemetry.value,
                    templateSnapshot = template.value,
                    templateIsCached = templateAssets.value != null,
                    lastError = lastError.value,
                    resultSnapshot = sent.map { it.result },
                    templateError = templateError,
                    screenOrientation = orientation,
                    selfHealing = selfHealing,
                )
                // A null response is treated as an empty object, which yields no commands.
                val response = withContext(Dispatchers.IO) { runtimeResponse(base, payload, token) } ?: JSONObject()
                // Queued results are dropped only after the report that carried them succeeded.
                pending.removeAll(sent)
                // A successful report passes the current state and time to
                // HealingBridge.recordSuccess, and updateSelfHealing stores and persists the
                // result when it differs.
                updateSelfHealing(prefs, selfHealing, HealingBridge.recordSuccess(SelfHealingPolicy, selfHealing.value, System.currentTimeMillis()), true)
                parseRuntimeCommands(response)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure is recorded with its message, and this pass runs no commands.
                // The loop still reaches the policy check below.
                updateSelfHealing(prefs, selfHealing, HealingBridge.recordFailure(SelfHealingPolicy, selfHealing.value, e.message.orEmpty(), System.currentTimeMillis()), true)
                emptyList()
            }
            // A repair's new token and a renderer restart take effect once the whole batch is handled.
            var repairedToken: String? = null
            var restart = false
            // Commands run in the order the server sent them. Each is acknowledged as RECEIVED
            // before it runs, and the outcome of that acknowledgement is not checked here.
            for (command in commands) {
                withContext(Dispatchers.IO) { runPostReceivedLifecycle(this@MainActivity, base, RuntimeCommandResult(command.id, "RECEIVED"), token) }
                val result = try {
                    // Commands that carry no result data produce null as their output.
                    val output: JSONObject? = when (command.type) {
                        "SYNC_NOW" -> { sync(); null }
                        "RELOAD_CONTENT" -> { reload(); null }
                        "RESTART_RENDERER" -> {
                            // Completed by the next launch, which finds the command under these keys.
                            prefs.edit().putString(PENDING_RESTART_COMMAND_ID, command.id)
                                .putLong(PENDING_RESTART_REQUESTED_AT, System.currentTimeMillis()).commit()
                            // continue skips complete(), so nothing is posted for this command
                            // now. The next launch finds it under the pending-restart keys and
                            // reports it as completed.
                            restart = true
                            continue
                        }
                        "REQUEST_DIAGNOSTICS" -> completedDiagnostics(items, index, telemetry, orientation)
                        "REPAIR_CONNECTION" -> {
                            // Recovers the pairing over the network on the IO dispatcher, using
                            // the stored recovery credential.
                            val repaired = withContext(Dispatchers.IO) { restorePairingResponse(this@MainActivity, base, recovery) }
                            val storedRecovery = repaired.recoveryCredential.ifEmpty { recovery.value }
                            // check() throws IllegalStateException when the commit fails, and the
                            // catch below turns that into a FAILED result with this message.
                            check(prefs.edit().putString("token", repaired.deviceToken).putString("recovery", storedRecovery).commit()) { "Pairing credentials could not be stored" }
                            recovery.value = storedRecovery
                            // The new token is held back here. Setting it now would restart this
                            // loop in the middle of the batch.
                            repairedToken = repaired.deviceToken
                            null
                        }
                        "REQUEST_FRAME" -> captureCurrentFrame()
                        else -> throw IllegalArgumentException("Unsupported runtime command: ${command.type}")
                    }
                    RuntimeCommandResult(command.id, "COMPLETED", result = output)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any failure, including an unsupported command type, yields FAILED with the
                    // exception message or a generic text.
                    RuntimeCommandResult(command.id, "FAILED", e.message ?: "Runtime command failed")
                }
                // Posts the result, or queues it for the next report when the post fails.
                complete(command, result)
            }
            // A new token restarts this loop, so it is set once the batch is completed.
            repairedToken?.let { token.value = it }
            // The restart happens only after the whole batch has been answered or queued.
            if (restart) recreate()
            // Either case ends this loop. A new token makes Player start a fresh loop, and
            // recreate() starts a new activity whose loop picks up the pending restart.
            if (restart || repairedToken != null) return
            val now = System.currentTimeMillis()
            // Asks HealingBridge for the policy's next action at this time. A null result means no
            // recovery step is due.
            val action = HealingBridge.nextAction(SelfHealingPolicy, selfHealing.value, now)
            if (action != null) {
                // The start of the action is recorded and persisted before it runs, so the state
                // shows it even if the action never returns.
                updateSelfHealing(prefs, selfHealing, SelfHealingPolicy.beginAction(selfHealing.value, action, now), true)
                if (action == SelfHealingAction.RESTART_AUTUMN_PLAYER) {
                    // Saved synchronously: the launch check after the restart marks it COMPLETED.
                    val restarting = SelfHealingPolicy.finishAction(selfHealing.value, "RESTARTING", now)
                    saveSelfHealingState(prefs, restarting, true)
                    selfHealing.value = restarting
                    recreate()
                    return
                }
                // The outcome text is COMPLETED when the action succeeds, or otherwise the
                // exception message or a fallback text. finishAction stores that text.
                val outcome = try {
                    if (action == SelfHealingAction.SYNC) sync() else reload()
                    "COMPLETED"
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    e.message ?: "Self-healing action failed"
                }
                updateSelfHealing(prefs, selfHealing, SelfHealingPolicy.finishAction(selfHealing.value, outcome, System.currentTimeMillis()), true)
            }
            // Next report in 10 seconds. The command handling and policy action above add to the
            // interval, so reports are at least 10 seconds apart.
            delay(10_000)
        }
    }

    /**
     * Writes the state only when it changed, which avoids needless recomposition and preference
     * writes. Persisting uses saveSelfHealingState with apply(), and preferences must be non-null
     * whenever persist is true.
     */
    internal fun updateSelfHealing(
        preferences: SharedPreferences?,
        state: MutableState<SelfHealingState>,
        next: SelfHealingState,
        persist: Boolean,
    ) {
        if (next == state.value) return
        state.value = next
        if (persist) {
            saveSelfHealingState(preferences!!, next, false)
        }
    }

    /**
     * Draws the template scene scaled to fit this box and keeps the widget values fresh.
     * TemplateRuntimeScene receives the values as a state holder, so a refresh redraws the widgets
     * without recomposing the whole surface.
     */
    @Composable
    private fun TemplateRuntimeSurface(
        template: DisplayTemplate,
        assets: TemplateAssets,
        item: PlaylistItem,
        assetToken: String,
        weatherValue: String,
        onFinished: () -> Unit,
        onTelemetry: (PlaybackTelemetry) -> Unit,
        onMessage: (String) -> Unit,
    ) {
        // The holder is rebuilt with fresh values whenever the template, its widgets or the
        // weather text change, so new values appear without waiting for the loop.
        val valuesState = remember(template.id, template.widgets, weatherValue) {
            mutableStateOf(templateWidgetValues(template, weatherValue))
        }
        var values by valuesState
        // Refreshes the values every 30 seconds, so a minute-resolution clock can lag by up to 30
        // seconds: a minute change at 10:00:50 shows no later than 10:01:20.
        LaunchedEffect(template.id, template.widgets, weatherValue) {
            while (isActive) {
                values = templateWidgetValues(template, weatherValue)
                // Refresh widget values every 30 seconds.
                delay(30_000L)
            }
        }
        // Fits the template's canvas into the box, centred: each axis's scale of the box-sized scene
        // and the offsets in pixels where its top-left corner lands.
        fun BoxWithConstraintsScope.displayScale(): List<Float> {
            // Clamping the box size to 1 keeps the divisions finite when the constraints are zero.
            val width = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val height = constraints.maxHeight.toFloat().coerceAtLeast(1f)
            val fit = minOf(width / template.canvasWidth, height / template.canvasHeight)
            val fittedWidth = template.canvasWidth * fit
            val fittedHeight = template.canvasHeight * fit
            return listOf(fittedWidth / width, fittedHeight / height, (width - fittedWidth) / 2f, (height - fittedHeight) / 2f)
        }
        // Composite the whole template subtree in a single offscreen layer.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().graphicsLayer {
                compositingStrategy = CompositingStrategy.Offscreen
            },
        ) {
            // The four values come back in a fixed order: the horizontal and vertical scale, then
            // the horizontal and vertical offset.
            val (scaleX, scaleY, offsetX, offsetY) = displayScale()
            // Clips the scaled and translated scene so nothing drawn outside the fitted area
            // appears over other content.
            Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
                // requiredSize makes the scene exactly box-sized whatever the parent allows. The
                // scale factors are computed against that size.
                Box(
                    modifier = Modifier
                        .requiredSize(this@BoxWithConstraints.maxWidth, this@BoxWithConstraints.maxHeight)
                        .graphicsLayer {
                            this.scaleX = scaleX
                            this.scaleY = scaleY
                            translationX = offsetX
                            translationY = offsetY
                            // With a top-left origin, the translation values are exactly where the
                            // scene's corner lands.
                            transformOrigin = TransformOrigin(0f, 0f)
                        },
                ) {
                    TemplateRuntimeScene(
                        template = template,
                        assets = assets,
                        modifier = Modifier.fillMaxSize(),
                        item = item,
                        assetToken = assetToken,
                        widgetValues = valuesState,
                        onFinished = onFinished,
                        onTelemetry = onTelemetry,
                        onTemplateError = onMessage,
                    )
                }
            }
        }
    }

    /**
     * Draws a line icon for a widget type, sized from the canvas. The stroke is 8.5% of the
     * shorter side and at least 1.5 px, so a 24 px icon gets a 2.04 px stroke. Date shows a
     * calendar outline and time a clock, while any other type draws a ring with eight rays.
     */
    @Composable
    internal fun TemplateWidgetIcon(widgetType: String, tint: Color, modifier: Modifier = Modifier) {
        Canvas(modifier = modifier) {
            val stroke = (size.minDimension * 0.085f).coerceAtLeast(1.5f)
            val center = Offset(size.width / 2f, size.height / 2f)
            when (widgetType) {
                "date-widget" -> {
                    drawRoundRect(
                        color = tint,
                        topLeft = Offset(size.width * 0.08f, size.height * 0.16f),
                        size = androidx.compose.ui.geometry.Size(size.width * 0.84f, size.height * 0.74f),
                        cornerRadius = CornerRadius(size.minDimension * 0.1f),
                        style = Stroke(stroke)
                    )
                    drawLine(tint, Offset(size.width * 0.1f, size.height * 0.39f), Offset(size.width * 0.9f, size.height * 0.39f), stroke)
                    drawLine(tint, Offset(size.width * 0.3f, size.height * 0.07f), Offset(size.width * 0.3f, size.height * 0.25f), stroke, StrokeCap.Round)
                    drawLine(tint, Offset(size.width * 0.7f, size.height * 0.07f), Offset(size.width * 0.7f, size.height * 0.25f), stroke, StrokeCap.Round)
                }
                "time-widget" -> {
                    drawCircle(tint, size.minDimension * 0.39f, center, style = Stroke(stroke))
                    drawLine(tint, center, Offset(center.x, center.y - size.height * 0.21f), stroke, StrokeCap.Round)
                    drawLine(tint, center, Offset(center.x + size.width * 0.19f, center.y + size.height * 0.08f), stroke, StrokeCap.Round)
                }
                else -> {
                    drawCircle(tint, size.minDimension * 0.19f, center, style = Stroke(stroke))
                    // Rays sit 45 degrees apart and run from 31% to 45% of the shorter side out
                    // from the centre, outside the ring of radius 19%.
                    repeat(8) { index ->
                        val angle = Math.toRadians(index * 45.0)
                        val inner = size.minDimension * 0.31f
                        val outer = size.minDimension * 0.45f
                        drawLine(
                            tint,
                            Offset(center.x + cos(angle).toFloat() * inner, center.y + sin(angle).toFloat() * inner),
                            Offset(center.x + cos(angle).toFloat() * outer, center.y + sin(angle).toFloat() * outer),
                            stroke,
                            StrokeCap.Round
                        )
                    }
                }
            }
        }
    }

    /**
     * Example: with a 1000 dp wide root, a widget with x 10 and width 25 is placed 100 dp from the
     * left and is 250 dp wide. Rotation is applied around the widget's own centre, before
     * clipping.
     */
    @Composable
    internal fun TemplateWidgetView(template: DisplayTemplate, widget: TemplateWidget, value: String, rootWidth: Dp, rootHeight: Dp, modifier: Modifier = Modifier) {
        // The widget's position and size are percentages of the template's root box.
        val widgetModifier = modifier
            .offset(x = rootWidth * (widget.x / 100f), y = rootHeight * (widget.y / 100f))
            .size(width = rootWidth * (widget.width / 100f), height = rootHeight * (widget.height / 100f))
            .graphicsLayer(rotationZ = widget.rotation)
            .clipToBounds()
        // The align value "right" aligns the content to the end, "center" centres it, and any
        // other value, including the default "left", aligns it to the start.
        BoxWithConstraints(modifier = widgetModifier, contentAlignment = when (widget.align) { "right" -> Alignment.CenterEnd; "center" -> Alignment.Center; else -> Alignment.CenterStart }) {
            TemplateWidgetBoxContent(widget, rootWidth.value, template, this@MainActivity, value).Content(this)
        }
    }

    /**
     * Plays one video through ExoPlayer and reports telemetry every second. The player is
     * remembered per url and token, so a new item or token builds a new player, and playback
     * starts as soon as the player is prepared.
     */
    @Composable
    fun VideoContent(item: PlaylistItem, deviceToken: String, fit: String, modifier: Modifier, onEnded: () -> Unit, onTelemetry: (PlaybackTelemetry) -> Unit) {
        HealingBridge.select(item)
        val player = remember(item.url, deviceToken) {
            // Every media request carries the device token as a bearer header.
            val source = DefaultHttpDataSource.Factory().setDefaultRequestProperties(mapOf("Authorization" to "Bearer device:$deviceToken"))
            // Reads go through the media SimpleCache wrapped by OfflineBridge.upstream.
            // FLAG_IGNORE_CACHE_ON_ERROR makes reads bypass the cache after a cache error instead
            // of failing playback.
            val dataSource = OfflineBridge.upstream(CacheDataSource.Factory().setCache(mediaCache), source).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
                .build().apply { repeatMode = ExoPlayer.REPEAT_MODE_OFF; setMediaItem(MediaItem.fromUri(item.url)); prepare(); playWhenReady = true }
        }
        // The error text lives as long as this player and starts empty for each new one.
        val errorState = remember(player) { mutableStateOf("") }
        val error by errorState
        // The listener and the polling loop read these holders at call time, so they always call
        // the latest callbacks without rebuilding the player.
        val currentTelemetry = rememberUpdatedState(onTelemetry)
        val currentEnded = rememberUpdatedState(onEnded)
        // The listener is attached once per player. VideoPlayerDisposable is returned as the
        // effect's cleanup when the player changes or leaves the composition.
        DisposableEffect(player) {
            val listener = VideoPlaybackListener(this@MainActivity, player, item, currentTelemetry, errorState, currentEnded)
            player.addListener(listener)
            VideoPlayerDisposable(player, listener)
        }
        // error is read through its delegate on every pass, so each one-second report includes the
        // latest error text.
        LaunchedEffect(player) { while (isActive) { currentTelemetry.value(videoTelemetry(player, item, error)); delay(1000) } }
        // The factory inflates and configures the view once. update applies fit and player again
        // on each recomposition, so a changed fit takes effect without a new view.
        AndroidView(
            factory = {
                (LayoutInflater.from(it).inflate(R.layout.autumn_texture_player_view, null, false) as PlayerView).apply {
                    useController = false
                    resizeMode = if (fit == "cover") AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
                    this.player = player
                }
            },
            modifier = modifier,
            update = {
                it.resizeMode = if (fit == "cover") AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
                it.player = player
            },
        )
    }

    /**
     * OfflineBridge.localUrl is consulted first. Otherwise a blank value gives "", an absolute
     * http or https value passes through, an empty base leaves the value as it is, and else
     * exactly one slash joins them: base "B/" and value "/m/a.jpg" give "B/m/a.jpg".
     */
    private fun absoluteUrl(base: String, value: String) = OfflineBridge.localUrl(this, base, value) ?: when {
        value.isBlank() -> ""
        value.startsWith("http://") || value.startsWith("https://") -> value
        base.isEmpty() -> value
        else -> "${base.trimEnd('/')}/${value.trimStart('/')}"
    }



    /**
     * Any failure, or a blank version name, is reported as "unknown".
     */
    private fun appVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty().ifBlank { "unknown" }
    } catch (e: Throwable) { "unknown" }

    /**
     * In immersive mode the content is laid out behind the system bars and the bars are hidden. A
     * swipe shows them briefly, and leaving immersive mode shows them again.
     */
    private fun applyPlaybackImmersiveMode() {
        val immersive = playbackImmersive
        WindowCompat.setDecorFitsSystemWindows(window, !immersive)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (immersive) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun cacheSnapshot(currentItem: PlaylistItem?): JSONObject = OfflineBridge.cache(this, currentItem)

    /**
     * The disk-only twin of ensureTemplateAssets: it resolves the same roles but never downloads.
     * If any referenced file is missing or empty the whole result is null, and null is also
     * returned when no role resolves.
     */
    internal fun cachedTemplateAssets(template: DisplayTemplate): TemplateAssets? {
        val background = template.backgroundAssetUrl
            ?.let { cachedAsset(this, template, "background", it) ?: return null }
        val overlay = template.frameOverlayAssetUrl
            ?.let { cachedAsset(this, template, "overlay", it) ?: return null }
        // The primary asset stands in for a legacy frame overlay, or for the
        // background when the template has no other asset.
        val primaryAsOverlay = overlay == null && template.legacyFrameOverlay
        // Example: a template with only assetUrl and no legacy overlay flag uses its primary file
        // as the background, and with the flag set that file becomes the overlay instead.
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

    /**
     * Only an existing regular file with at least one byte counts as cached.
     */
    private fun cachedAsset(
        activity: MainActivity,
        template: DisplayTemplate,
        role: String,
        assetUrl: String
    ): File? =
        activity.cachedTemplateFile(template, role, assetUrl).takeIf {
            it.isFile && it.length() > 0L
        }

    /**
     * OfflineBridge.cachedFile may supply the path. Otherwise the name joins the id with unsafe
     * characters replaced by underscores and cut to 80 characters, the role, and the url hash in
     * hex: id "lobby/2" with role "background" gives "lobby_2-background-<hex>.img". The cache
     * directory is created as a side effect.
     */
    private fun cachedTemplateFile(
        template: DisplayTemplate,
        role: String,
        assetUrl: String
    ): File = OfflineBridge.cachedFile(this, template, role, assetUrl) ?: run {
        val directory = filesDir.resolve("template-cache").apply { mkdirs() }
        val id = template.id.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
        val suffix = Integer.toHexString(assetUrl.hashCode())
        directory.resolve("$id-$role-$suffix.img")
    }

    /**
     * Copies the window into a bitmap on the main thread and returns it as a base64 JPEG in a JSON
     * object. Any failure is thrown, and the command loop turns it into a FAILED result.
     */
    internal suspend fun captureCurrentFrame(): JSONObject = withContext(Dispatchers.Main.immediate) {
        val decor = window.decorView
        val sourceWidth = decor.width
        val sourceHeight = decor.height
        // A window that has not been laid out yet cannot be captured.
        if (sourceWidth <= 0 || sourceHeight <= 0) throw IllegalStateException("Renderer frame is unavailable")
        val bitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888)
        // Suspends until LegacyApi21.copy delivers a result code on the main looper. The callback
        // resumes the coroutine only while it is still active, so a late callback after
        // cancellation is ignored.
        val result = suspendCancellableCoroutine<Int> { continuation ->
            LegacyApi21.copy(window, bitmap, { result -> if (continuation.isActive) continuation.resume(result) }, Handler(Looper.getMainLooper()))
        }
        if (result != PixelCopy.SUCCESS) {
            bitmap.recycle()
            throw IllegalStateException("Renderer frame capture failed ($result)")
        }
        val maxDimension = 480f
        // The longer side is scaled down to 480 px and never up: a 1920x1080 window gives a ratio
        // of 0.25 and a 480x270 frame, while a 400x300 window stays as it is.
        val ratio = minOf(1f, maxDimension / maxOf(sourceWidth, sourceHeight))
        val width = (sourceWidth * ratio).toInt().coerceAtLeast(1)
        val height = (sourceHeight * ratio).toInt().coerceAtLeast(1)
        // When no scaling is needed the same bitmap is reused, so the recycle calls below must not
        // free it twice.
        val scaled = if (width == sourceWidth && height == sourceHeight) {
            bitmap
        } else Bitmap.createScaledBitmap(bitmap, width, height, true)
        // JPEG quality 55 keeps the encoded frame small. An encoder that reports failure aborts
        // the capture.
        val bytes = ByteArrayOutputStream().use { stream ->
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 55, stream)) {
                throw IllegalStateException("Renderer frame encoding failed")
            }
            stream.toByteArray()
        }
        if (scaled !== bitmap) scaled.recycle()
        bitmap.recycle()
        // Frames over 300000 bytes are refused instead of being sent.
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

    /**
     * Removes the token, the recovery credential and the saved playlist synchronously. The
     * endpoint, orientation and stored template stay in place.
     */
    internal fun clearPairing(prefs: SharedPreferences) {
        prefs.edit().remove("token").remove("recovery").remove("playlist").commit()
    }

    /**
     * Collects device and playback facts for REQUEST_DIAGNOSTICS. Uptime and item count are
     * clamped at 0, and a missing current item reports empty id and type.
     */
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

    /**
     * Sums the sizes of all files below the directory. A missing path gives 0, and so does any
     * error while walking.
     */
    private fun directorySize(directory: File): Long = runCatching {
        if (!directory.isDirectory) 0L
        else directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }.getOrDefault(0L)

    /**
     * Returns the local file for one template asset and downloads it when needed.
     * OfflineBridge.ensureFile is asked first, and an existing non-empty file is reused without a
     * request, so new content served under the same url is not fetched again.
     */
    private fun ensureTemplateAsset(
        template: DisplayTemplate,
        role: String,
        assetUrl: String,
        token: String,
    ): File {
        OfflineBridge.ensureFile(this, template, role, assetUrl, token)?.let { return it }
        val target = cachedTemplateFile(template, role, assetUrl)
        if (target.isFile && target.length() > 0L) return target
        // The download goes to a .tmp file next to the target, so a partial download never looks
        // like a cached asset to cachedAsset.
        val temporary = File(target.parentFile, "${target.name}.tmp")
        val connection = URL(assetUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer device:$token")
        val status = connection.responseCode
        // A status other than 2xx aborts before anything is written.
        if (status !in 200..299) {
            throw IllegalStateException("Template $role asset request failed ($status)")
        }
        connection.inputStream.use { input ->
            FileOutputStream(temporary).use { output -> input.copyTo(output) }
        }
        // An empty body is treated as a failure and leaves no target file behind.
        if (!temporary.isFile || temporary.length() == 0L) {
            throw IllegalStateException("Template $role asset is empty")
        }
        // The old target is deleted first because renameTo may fail when the destination exists.
        // If the rename still fails, the data is copied and the temporary file removed.
        if (target.exists()) target.delete()
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
        return target
    }

    /**
     * Downloads or reuses the files for each asset role, following the same role rules as
     * cachedTemplateAssets. The primary asset is fetched only when it stands in for the overlay or
     * the background. Throws when no role yields a file, and any download failure propagates.
     */
    internal fun ensureTemplateAssets(template: DisplayTemplate, token: String): TemplateAssets {
        val background = template.backgroundAssetUrl
            ?.let { ensureTemplateAsset(template, "background", it, token) }
        val overlay = template.frameOverlayAssetUrl
            ?.let { ensureTemplateAsset(template, "overlay", it, token) }
        val primaryAsOverlay = overlay == null && template.legacyFrameOverlay
        val primaryAsBackground = background == null && overlay == null && !template.legacyFrameOverlay
        val assetUrl = template.assetUrl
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

    /**
     * Fetches the temperature and returns it truncated to a whole number with a degree sign: 21.7
     * gives "21°" and -3.4 gives "-3°". A missing or non-numeric temperature returns "". A status
     * other than 2xx throws.
     */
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
        return if (temperature.isNaN()) "" else "${temperature.toInt()}°"
    }

    /**
     * The heartbeat sends an empty JSON body, and postJson adds the token, so the server answers
     * with the current manifest for this device.
     */
    private fun heartbeat(base: String, token: String): PlayerResponse =
        parsePlayerResponse(base, postJson("$base/api/player/heartbeat", JSONObject(), token))

    /**
     * Restores the persisted self-healing state and cleans each field, so a damaged or outdated
     * preference can never load values outside the ranges the policy expects.
     */
    private fun loadSelfHealingState(prefs: SharedPreferences): SelfHealingState {
        return try {
            val raw = prefs.getString(SELF_HEALING_STATE, "") ?: ""
            if (raw.isBlank()) {
                SelfHealingState()
            } else {
                // Any parse error, including malformed JSON, falls through to the default state
                // below.
                val json = JSONObject(raw)
                // Unknown status strings fall back to HEALTHY.
                val status = json.optString("status", "HEALTHY")
                    .takeIf { it in setOf("HEALTHY", "OBSERVING", "RECOVERING", "COOLDOWN") } ?: "HEALTHY"
                // attempts is clamped to 0..MAX_ATTEMPTS, and maxAttempts is always MAX_ATTEMPTS.
                // Negative timestamps become 0.
                SelfHealingState(
                    status,
                    json.optString("lastReason", "").take(500),
                    json.optString("lastAction", "").take(100),
                    json.optString("lastResult", "").take(500),
                    json.optInt("attempts", 0).coerceIn(0, SelfHealingPolicy.MAX_ATTEMPTS),
                    SelfHealingPolicy.MAX_ATTEMPTS,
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
        return ""
    }

    /**
     * Pairing sends no token. The pairing code, the device description and any stored recovery
     * credential go in the body.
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

    /**
     * Revoked and required pairings get their own messages. Every other failure, including network
     * errors, gets a generic connection message.
     */
    private fun pairingErrorMessage(exception: Exception): String = when (exception) {
        is PairingRevokedException -> "This screen was unpaired in Autumn Admin. Enter its pairing code again."
        is PairingRequiredException -> "Enter the pairing code shown in Autumn Admin."
        else -> "Autumn could not connect. Check the internet connection and pairing code, then try again."
    }

    /**
     * Builds a DisplayTemplate from manifest JSON, or from the JSON that saveTemplate stored,
     * filling gaps with defaults that depend on the orientation. Returns null when the id is
     * empty, the orientation is not PORTRAIT or LANDSCAPE, or no asset url is given. Coordinates
     * end up as percentages of the canvas.
     */
    private fun parseDisplayTemplate(base: String, source: JSONObject): DisplayTemplate? {
        // An asset may be given as a plain URL string or as an object carrying the URL.
        fun assetReference(json: JSONObject, key: String): String = when (val value = json.opt(key)) {
            is String -> value
            is JSONObject -> value.optString("assetUrl", value.optString("url", ""))
            else -> ""
        }

        // A contentBox is used only when it has exactly four entries. Otherwise each value falls
        // back to its default.
        fun boxValue(box: JSONArray?, index: Int, fallback: Double): Double =
            if (box != null && box.length() == 4) box.optDouble(index, fallback) else fallback

        // Canvas pixel values are converted to percentages of the canvas size.
        fun contentCoordinate(canvasUnits: Boolean, value: Double, size: Float): Float =
            (if (canvasUnits) value / size * 100.0 else value).toFloat()

        // The unit is looked up in this order: the node's coordinateSpace, the node's units, the
        // runtime's coordinateSpace, then the runtime's units. Without a recognised value, only a
        // version 1 runtime of type "hotel-template" uses canvas pixels.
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
        // The first non-blank reference wins, with the top-level keys checked before the runtime
        // keys.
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
        // finite. Orientation is read before it is validated, but an invalid one returns null
        // below anyway.
        val canvasWidth = canvas.optDouble("width", if (orientation == "PORTRAIT") 1080.0 else 1920.0)
            .toFloat().coerceAtLeast(1f)
        val canvasHeight = canvas.optDouble("height", if (orientation == "PORTRAIT") 1920.0 else 1080.0)
            .toFloat().coerceAtLeast(1f)
        val version = runtime.optInt("version", 0)
        // saveTemplate stores absolute urls and savedTemplate passes an empty base, so a stored
        // template's urls pass through absoluteUrl unchanged unless OfflineBridge.localUrl maps
        // them.
        val assetUrl = source.optString("assetUrl", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(base, it) }
        val backgroundAssetUrl = backgroundReference.takeIf { it.isNotBlank() }?.let { absoluteUrl(base, it) }
        val frameOverlayAssetUrl = frameOverlayReference.takeIf { it.isNotBlank() }?.let { absoluteUrl(base, it) }

        if (id.isEmpty() || orientation !in listOf("PORTRAIT", "LANDSCAPE")) return null
        // At least one of the three asset urls must be present, or the template is rejected.
        if (listOf(assetUrl, backgroundAssetUrl, frameOverlayAssetUrl).none { !it.isNullOrBlank() }) return null

        val contentWindow = runtime.optJSONObject("contentWindow") ?: JSONObject()
        // A mask inside contentWindow takes precedence over runtime.contentMask, and a mask
        // without path data is dropped.
        val maskJson = contentWindow.optJSONObject("mask") ?: runtime.optJSONObject("contentMask")
        val mask = maskJson?.let { json ->
            json.optString("pathData", json.optString("path", "")).takeIf { it.isNotBlank() }?.let { pathData ->
                val coordinateSpace = json.optString("coordinateSpace", "content-window-normalized").lowercase(Locale.ROOT)
                // Pixel coordinate spaces default the viewport to the canvas size. Every other
                // space defaults to 1x1, so the path is read in normalised units.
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
        // Each window value comes from contentWindow first, then from contentBox, then from an
        // orientation default, such as x 12 for portrait or 7 for landscape.
        val x = contentWindow.optDouble("x", boxValue(contentBox, 0, if (orientation == "PORTRAIT") 12.0 else 7.0))
        val y = contentWindow.optDouble("y", boxValue(contentBox, 1, if (orientation == "PORTRAIT") 19.0 else 18.0))
        val width = contentWindow.optDouble("width", boxValue(contentBox, 2, if (orientation == "PORTRAIT") 76.0 else 86.0))
        val height = contentWindow.optDouble("height", boxValue(contentBox, 3, if (orientation == "PORTRAIT") 65.0 else 64.0))
        // Example: in canvas units, x 192 on a 1920-wide canvas becomes 192 / 1920 * 100 = 10
        // percent.
        val canvasUnits = usesCanvasCoordinates(runtime, version, contentWindow)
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

        // runtime.widgets takes precedence over top-level widgets.
        val widgetArray = runtime.optJSONArray("widgets") ?: source.optJSONArray("widgets") ?: JSONArray()
        val widgets = (0 until widgetArray.length()).mapNotNull { index ->
            fun widgetCoordinate(canvasUnits: Boolean, value: Double, size: Float): Float =
                (if (canvasUnits) value / size * 100.0 else value).toFloat()

            val widget = widgetArray.optJSONObject(index) ?: return@mapNotNull null
            val type = widget.optString("type", "")
            // Entries that are not objects, or whose type is not one of the three widget types,
            // are skipped.
            if (type !in listOf("time-widget", "date-widget", "weather-widget")) return@mapNotNull null
            val widgetX = widget.optDouble("x", 0.0)
            val widgetY = widget.optDouble("y", 0.0)
            val widgetWidth = widget.optDouble("width", 10.0)
            val widgetHeight = widget.optDouble("height", 5.0)
            // Each widget decides its own units the same way as the content window, so one widget
            // may use pixels while another uses percentages.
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
        // an asset reference, read with frameOverlayReference above, and then the source flag
        // applies.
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
     * Passes the raw response to TrialBridge, lets OfflineBridge gate it, and reads the manifest
     * either from a nested "manifest" object or from the gated object itself.
     */
    private fun parsePlayerResponse(base: String, response: JSONObject): PlayerResponse {
        TrialBridge.response(this, base, response)
        val gated = OfflineBridge.gate(this, base, response)
        val manifest = gated.optJSONObject("manifest") ?: gated
        val items = manifest.optJSONObject("playlist")?.optJSONArray("items") ?: JSONArray()
        // Each playlist entry must be an object with a string url, or getJSONObject or getString
        // throws and the whole response fails to parse. Missing durations default to 10 seconds
        // and missing types to image.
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
        // has() also returns true for a JSON null template, which later clears the shown template.
        val hasTemplate = manifest.has("template")
        val template = manifest.optJSONObject("template")?.let { parseDisplayTemplate(base, it) }
        return PlayerResponse(deviceToken, recoveryCredential, orientation, playlist, hasTemplate, template)
    }

    // Commands may sit at the top level or under "runtime"; malformed entries are skipped.
    internal fun parseRuntimeCommands(response: JSONObject): List<RuntimeCommand> {
        val array = response.optJSONArray("commands")
            ?: response.optJSONObject("runtime")?.optJSONArray("commands")
            ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val entry = array.optJSONObject(index) ?: return@mapNotNull null
            val id = entry.optString("id", "")
            val type = entry.optString("type", "").uppercase(Locale.ROOT)
            if (!Regex("[A-Za-z0-9._:-]{1,128}").matches(id) || type.isBlank()) return@mapNotNull null
            RuntimeCommand(id, type, entry.optJSONObject("payload") ?: JSONObject())
        }
    }

    /**
     * Advertised in every runtime report: the six command types the loop handles are true, while
     * remote desktop and live streaming are false.
     */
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

    /**
     * A RECEIVED result goes to the ack endpoint and every other status to the complete endpoint.
     * The id was already limited by parseRuntimeCommands to characters safe in a url path.
     */
    internal fun postCommandLifecycle(base: String, token: String, result: RuntimeCommandResult) {
        val action = if (result.status == "RECEIVED") "ack" else "complete"
        postJson("$base/api/player/commands/${result.id}/$action", result.toJson(), token)
    }

    /**
     * POSTs JSON and returns the parsed body for 2xx answers. For other answers the body's code
     * picks PairingRevokedException or PairingRequiredException, and anything else throws
     * IllegalStateException with the server's error text. TrialBridge.request sees every payload
     * before it is sent.
     */
    internal fun postJson(url: String, payload: JSONObject, token: String = ""): JSONObject {
        TrialBridge.request(this, url, payload)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Content-Type", "application/json")
        if (token.isNotEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer device:$token")
        }
        // doOutput must be set before getOutputStream, or the request body cannot be written.
        connection.doOutput = true
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val responseCode = connection.responseCode
        // Error answers carry their body on errorStream, which may be null. That null case is
        // treated as an empty body.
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
        when (body.optString("code")) {
            "PAIRING_REVOKED" -> throw PairingRevokedException()
            "PAIRING_REQUIRED" -> throw PairingRequiredException()
        }
        throw IllegalStateException(body.optString("error", "Player request failed"))
    }

    /**
     * Like pairDevice, but it sends only the recovery credential, with no pairing code, to the
     * recover endpoint.
     */
    internal fun recoverPairing(base: String, recovery: String): PlayerResponse {
        val payload = JSONObject()
            .put("recoveryCredential", recovery)
            .put("device", "Android Player")
            .put("platform", "ANDROID")
            .put("playerVersion", appVersion())
        return parsePlayerResponse(base, postJson("$base/api/player/recover", payload))
    }

    /**
     * Builds the report that runSelfHealingLoop sends. With no current item the content shows as
     * IDLE with zero position and duration, whatever the telemetry says.
     */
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
        // An error takes precedence over the cached flag, so a template with cached files but a
        // failed refresh reports ERROR.
        val templateStatus = when {
            templateError.isNotBlank() -> "ERROR"
            templateCached -> "READY"
            else -> "LOADING"
        }
        val templateJson: Any = template?.let {
            JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("status", templateStatus)
                .put("cached", templateCached)
                .put("error", templateError.take(500))
        } ?: JSONObject.NULL
        // An error in telemetry or in lastError, which holds the manifest sync error, marks the
        // whole player as ERROR even while an item is playing.
        val state = when {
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

    /**
     * Stores the playlist under the key "duration", which is the key savedItems reads. Manifests
     * use durationSeconds instead. apply() persists asynchronously.
     */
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

    /**
     * Returns the commit result when synchronous. The asynchronous path cannot know the outcome,
     * so it returns true.
     */
    internal fun saveSelfHealingState(
        prefs: SharedPreferences,
        state: SelfHealingState,
        synchronous: Boolean,
    ): Boolean {
        val editor = prefs.edit()
            .putString(SELF_HEALING_STATE, selfHealingPayload(state).toString())
        return if (synchronous) {
            editor.commit()
        } else {
            editor.apply()
            true
        }
    }

    /**
     * Writes the template in the format parseDisplayTemplate reads back. Version 2 with the
     * "percent" coordinate space makes the parser keep the already converted percentages, and
     * frameOverlay is stored as a Boolean so it is read as the flag and not as an asset.
     */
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

    /**
     * An OfflineBridge snapshot takes precedence over the stored playlist. Malformed JSON, or an
     * entry without a url, yields an empty playlist.
     */
    private fun savedItems(prefs: SharedPreferences): List<PlaylistItem> {
        if (OfflineBridge.hasSnapshot(this)) {
            return OfflineBridge.savedItems(this)
        }
        return try {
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

    /**
     * An OfflineBridge snapshot takes precedence. A stored template that cannot be parsed, or one
     * that parses to null, gives null.
     */
    private fun savedTemplate(prefs: SharedPreferences): DisplayTemplate? {
        if (OfflineBridge.hasSnapshot(this)) {
            return OfflineBridge.savedTemplate(this)
        }
        try {
            val saved = prefs.getString("displayTemplate", "").orEmpty()
            if (saved.isNotEmpty()) {
                return parseDisplayTemplate("", JSONObject(saved))
            }
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Uses the same keys that loadSelfHealingState reads, and it is also the form sent in runtime
     * reports.
     */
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

    /**
     * Example: at 14:05 a 24h time widget shows "14:05" and other formats show "2:05 PM" in the
     * default locale. Values are keyed by widget type, so when two time widgets exist, the later
     * widget's format decides the shared value.
     */
    private fun templateWidgetValues(template: DisplayTemplate, weather: String): Map<String, String> {
        val now = Date()
        return template.widgets.associate { widget ->
            widget.type to when (widget.type) {
                "time-widget" -> {
                    val pattern = if (widget.format == "24h") "HH:mm" else "h:mm a"
                    SimpleDateFormat(pattern, Locale.getDefault()).format(now)
                }
                "date-widget" -> SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(now)
                "weather-widget" -> weather
                else -> ""
            }
        }
    }

    /**
     * Example: while the length is unknown and durationSeconds is 0, the duration is 1000 ms and
     * the position is clamped to 0..1000. The status checks run in order: error, playing,
     * buffering, ready (PAUSED), ended, then LOADING.
     */
    internal fun videoTelemetry(player: ExoPlayer, item: PlaylistItem, error: String): PlaybackTelemetry {
        // Falls back to the playlist duration when the player does not know the length yet.
        val durationMs = player.duration.takeIf { it != C.TIME_UNSET && it > 0L }
            ?: (item.durationSeconds.coerceAtLeast(1L) * 1000)
        val positionMs = player.currentPosition.coerceAtLeast(0L).coerceAtMost(durationMs)
        val status = when {
            error.isNotBlank() || player.playerError != null -> "ERROR"
            player.isPlaying -> "PLAYING"
            player.playbackState == Player.STATE_BUFFERING -> "BUFFERING"
            player.playbackState == Player.STATE_READY -> "PAUSED"
            player.playbackState == Player.STATE_ENDED -> "ENDED"
            else -> "LOADING"
        }
        return PlaybackTelemetry(status, positionMs, durationMs, error)
    }

  /**
   * The root composable. It switches between the restore message, the pairing form and playback on
   * the token, and starts the effects that sync, report, heal and fetch weather while the device
   * is paired.
   */
  @Composable fun Player() {
  val prefs = remember { getSharedPreferences("autumn", Context.MODE_PRIVATE) }
  // The endpoint is read once per composition lifetime, falling back to the default service when
  // none is stored.
  val endpoint = remember { prefs.getString("endpoint", "")?.trim().orEmpty().ifBlank { "https://api.player-service.example" } }
  val codeState = remember { mutableStateOf("") }
  var code by codeState
  val busyState = remember { mutableStateOf(false) }
  val busy by busyState
  val tokenState = remember { mutableStateOf(prefs.getString("token", "")!!) }
  var token by tokenState
  val recoveryState = remember { mutableStateOf(prefs.getString("recovery", "")!!) }
  var recovery by recoveryState
  val itemsState = remember { mutableStateOf(savedItems(prefs)) }
  var items by itemsState
  val indexState = remember { mutableIntStateOf(0) }
  val index by indexState
  val orientationState = remember { mutableStateOf(prefs.getString("orientation", "LANDSCAPE")!!) }
  val orientation by orientationState
  val templateState = remember { mutableStateOf(savedTemplate(prefs)) }
  val template by templateState
  // Only files already on disk are used at start. The first manifest refresh downloads any that
  // are missing.
  val templateAssetsState = remember { mutableStateOf(template?.let { cachedTemplateAssets(it) }) }
  val templateAssets by templateAssetsState
  val templateWarningState = remember { mutableStateOf("") }
  var templateWarning by templateWarningState
  val templateWeatherState = remember { mutableStateOf(prefs.getString("templateWeather", "")!!) }
  val templateWeather by templateWeatherState
  val errorState = remember { mutableStateOf("") }
  var error by errorState
  val manifestSyncErrorState = remember { mutableStateOf("") }
  var manifestSyncError by manifestSyncErrorState
  // True when a recovery credential exists without a token. restorePairing clears it when it
  // finishes.
  val restoringState = remember { mutableStateOf(token.isEmpty() && recovery.isNotEmpty()) }
  val restoring by restoringState
  // Incremented by the RELOAD_CONTENT command and by the reload self-healing action. It is part of
  // the key around the media content, so each increment rebuilds that content from scratch.
  var telemetryTick by remember { mutableIntStateOf(0) }
  // The initial status is IDLE with an empty playlist and LOADING otherwise, until the content
  // reports its own.
  val telemetryState = remember { mutableStateOf(PlaybackTelemetry(if (items.isEmpty()) "IDLE" else "LOADING")) }
  val telemetry by telemetryState
  val selfHealingStateHolder = remember { mutableStateOf(loadSelfHealingState(prefs)) }
  // Shared by the polling loop and the sync command through the local refreshManifest.
  val playerMutex = remember { Mutex() }

  // Syncs the manifest under the shared lock and applies the stored result; a revoked pairing is thrown as PairingRevokedException.
  suspend fun refreshManifest() {
    this@MainActivity.refreshManifest(playerMutex, prefs, endpoint, tokenState, recoveryState, errorState, itemsState, indexState, orientationState, templateState, templateWarningState, templateAssetsState)
  }

  // Runs after every successful composition, so immersive mode follows the token without a
  // separate effect.
  SideEffect { setPlaybackImmersiveMode(token.isNotEmpty()) }
  // Runs once per composition lifetime, after a restart triggered by the self-healing policy, to
  // settle its recorded state.
  LaunchedEffect(Unit) { checkSelfHealingRestart(this@MainActivity, prefs, selfHealingStateHolder) }
  // After 60 seconds in composition, CrashRecovery is told this launch is stable. Leaving the
  // composition sooner cancels the call.
  LaunchedEffect(Unit) { delay(60_000); CrashRecovery.markStable(this@MainActivity) }
  // Any value other than PORTRAIT locks the screen to landscape.
  LaunchedEffect(orientation) { requestedOrientation = if (orientation == "PORTRAIT") ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
  // Restores a lost token from the stored recovery code.
  LaunchedEffect(token, recovery, endpoint) {
    if (token.isEmpty() && recovery.isNotEmpty()) {
      // The token is set last because it switches the screen to playback and starts the polling
      // loop, which should only see state that is already loaded. Revoked or required restores
      // fall through to the pairing form, which shows the error; other failures retry.
      restorePairing(endpoint, prefs, this@MainActivity, tokenState, recoveryState, restoringState, itemsState, orientationState, templateState, templateWarningState, templateAssetsState, errorState)
    }
  }
  // Without a token, the screen shows the restore message while restoring, or the pairing form
  // otherwise. Any error text replaces the default restore message.
  if (token.isEmpty()) if (restoring) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(error.ifEmpty { "Restoring Harbor pairing..." }) } else Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    Image(painter = painterResource(R.drawable.autumn_leaf_logo), contentDescription = "Harbor", modifier = Modifier.size(112.dp))
    Spacer(Modifier.height(12.dp))
    Text("Harbor", style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(16.dp))
    // Leading spaces are dropped and input is cut to 32 characters. The field is locked while
    // pairing runs.
    OutlinedTextField(value = code, onValueChange = { code = it.trimStart().take(32) }, enabled = !busy, label = { Text("Pairing code") }, singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Ascii))
    Spacer(Modifier.height(12.dp))
    // The error is cleared before a new attempt, so only the outcome of this attempt is shown.
    Button(enabled = code.isNotBlank() && !busy, onClick = {
        error = ""
        onPairSubmit(prefs, codeState, endpoint, tokenState, recoveryState, errorState, busyState, itemsState, templateState, templateAssetsState, templateWarningState, orientationState)
    }) { PairButtonLabel(busyState) }
    if (error.isNotBlank()) {
      Spacer(Modifier.height(12.dp))
      Text(error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
    }
  } else {
    // Polls the manifest until the pairing is revoked.
    LaunchedEffect(token) {
        while (isActive) {
            try {
                // A SYNC_NOW command takes the same mutex, so a poll and a command-triggered sync
                // run one after the other.
                refreshManifest()
                manifestSyncError = ""
            } catch (e: PairingRevokedException) {
                clearPairing(prefs)
                token = ""; recovery = ""; items = emptyList(); error = "Pairing was revoked from Harbor Admin."
                return@LaunchedEffect
            } catch (e: Exception) {
                // Only the exception class name is kept. The self-healing loop reports it as
                // lastError, which marks the player state ERROR until a later sync succeeds.
                manifestSyncError = "Manifest sync failed: ${e.javaClass.simpleName}"
            }
            // Next manifest sync in 20 seconds, counted from the end of the previous one.
            delay(20_000)
        }
    }
    // Reports playback health and applies self-healing actions while paired.
    LaunchedEffect(token, endpoint) {
        // Exceptions thrown by refreshManifest during a SYNC_NOW command, including a revoked
        // pairing, become that command's FAILED result and do not clear the pairing. Only the
        // polling loop above clears it.
        runSelfHealingLoop(prefs, endpoint, tokenState, recoveryState, itemsState, indexState, telemetryState, templateState, templateAssetsState, templateWarningState, orientationState, manifestSyncErrorState, selfHealingStateHolder, { telemetryTick++ }) { refreshManifest() }
    }
    // Computed from the current template, so removing the last weather widget restarts the weather
    // effect with false.
    val hasWeatherWidget = template?.widgets?.any { it.type == "weather-widget" } == true
    LaunchedEffect(template?.id, template?.widgets, hasWeatherWidget, endpoint, token) {
        runWeatherLoop(this, hasWeatherWidget, endpoint, tokenState, prefs, templateWeatherState)
    }
    LaunchedEffect(items, index) { updatePlaybackTelemetryState(itemsState, indexState, telemetryState) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    val item = items.getOrNull(index)
    if (item != null) {
        // Remembered against holders that never change, so the same callback object serves every
        // item.
        val onEnded: () -> Unit = remember(itemsState, indexState) { PlaylistAdvanceCallback(itemsState, indexState) }
        // A new lambda is built on every composition. It routes every report through
        // writeTelemetry, so HealingBridge also sees it.
        val onTelemetry: (PlaybackTelemetry) -> Unit = { writeTelemetry(telemetryState, it) }
        // A change of tick, mediaId or url discards everything remembered inside, including a
        // VideoContent player, so reload rebuilds the same item from scratch.
        key(telemetryTick, item.mediaId, item.url) {
          val runtimeTemplate = template
          val runtimeTemplateAssets = templateAssets
          // The template surface is used only when both the template and its files are available.
          // Otherwise the item plays full screen without a frame.
          if (runtimeTemplate != null && runtimeTemplateAssets != null) TemplateRuntimeSurface(
            runtimeTemplate,
            runtimeTemplateAssets,
            item,
            token,
            templateWeather,
            onEnded,
            onTelemetry,
            { templateWarning = it }
          ) else FullScreenMedia(
            item,
            token,
            onEnded,
            onTelemetry
          )
        }
        // The template error is read first on every composition, so HealingBridge learns it; the
        // banner appears only when a template is set and its assets could not be loaded.
        if (readTemplateError(templateWarningState).isNotEmpty() && template != null && templateAssets == null) Text("Template unavailable", modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp), color = MaterialTheme.colorScheme.error)
    } else Text("No assigned content", modifier = Modifier.align(Alignment.Center))
  }
  }
  }
  /**
   * The cache is created lazily, on the first access to mediaCache, so screens that never play a
   * video never open it. A SimpleCache needs exclusive use of its directory while it is open.
   */
  private val mediaCacheDelegate: Lazy<SimpleCache> = lazy {
    val cacheDir = File(cacheDir, "autumn-media-cache")
    SimpleCache(
      cacheDir,
      LeastRecentlyUsedCacheEvictor(MediaCacheBytes),
      StandaloneDatabaseProvider(this)
    )
  }
  private val mediaCache by mediaCacheDelegate

  /**
   * Parses a response obtained outside the pairing flow and stores its playlist and template in
   * preferences only. A running Player keeps its state until savedItems and savedTemplate are read
   * again on a fresh composition.
   */
  fun autumnCacheQrResponse(base: String, response: JSONObject) {
    val data = parsePlayerResponse(base, response)
    val prefs = getSharedPreferences("autumn", MODE_PRIVATE)
    saveItems(prefs, data.items)
    if (data.template == null) prefs.edit().remove("displayTemplate").apply() else saveTemplate(prefs, data.template)
  }

  /**
   * When MigrationStartup.enter returns true, no player UI is set, and only TrialBridge is
   * installed. Otherwise the QR pairing controller and TrialBridge are installed after the
   * content.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (MigrationStartup.enter(this)) {
      TrialBridge.install(this)
      return
    }
    setContent { Player() }
    QrPairingController.install(this)
    TrialBridge.install(this)
  }

  /**
   * The bridges are disposed before the cache is released, and super.onDestroy runs last.
   */
  override fun onDestroy() {
    TrialBridge.dispose(this)
    QrPairingController.dispose(this)
    // Only release the cache if it was ever created; failures on release are ignored.
    if (mediaCacheDelegate.isInitialized()) runCatching { mediaCache.release() }
    super.onDestroy()
  }

  /**
   * Immersive mode is applied again on resume because playbackImmersive may have changed while the
   * activity was paused.
   */
  override fun onResume() {
    super.onResume()
    applyPlaybackImmersiveMode()
  }

  /**
   * Immersive mode is applied again whenever the window regains focus.
   */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) applyPlaybackImmersiveMode()
  }

}
