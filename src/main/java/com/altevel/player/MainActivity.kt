package com.altevel.player

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    companion object {
        private const val PENDING_RESTART_COMMAND_ID: String = "pendingRuntimeRestartCommandId"
        private const val PENDING_RESTART_REQUESTED_AT: String = "pendingRuntimeRestartRequestedAt"
        private const val PRODUCTION_API_ENDPOINT: String = "https://api.brightleaf.example"
        private const val SELF_HEALING_STATE: String = "runtimeSelfHealingState"

        internal fun readImageStatus(state: MutableState<String>): String {
            return state.value
        }

        private fun writeImageStatus(state: MutableState<String>, string: String) {
            state.value = string
        }

        internal fun readImageError(state: MutableState<String>): String {
            return state.value
        }

        private fun writeImageError(state: MutableState<String>, string: String) {
            state.value = string
        }

        internal fun applyOrientation(preferences: SharedPreferences, state: MutableState<String>, response: PlayerResponse) {
            // Only "PORTRAIT" and "LANDSCAPE" are accepted; any other value, including lowercase,
            // changes neither the state nor the stored preference.
            if (response.orientation !in listOf("PORTRAIT", "LANDSCAPE")) {
                return
            }
            writeOrientation(state, response.orientation)
            // The state is updated first so the screen reacts at once; apply() writes the
            // preference asynchronously.
            preferences.edit().putString("orientation", response.orientation).apply()
        }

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
            // A response without templatePresent leaves the current template, error and assets
            // untouched; a present but null template means the template was cleared.
            if (!playerResponse.templatePresent) {
                return
            }
            writeTemplate(templateState, playerResponse.template)
            writeTemplateError(templateErrorState, templateError)
            // Clearing drops both the in-memory assets and the persisted "displayTemplate", so a
            // restart does not bring the old template back.
            if (playerResponse.template == null) {
                writeAssets(assetsState, null)
                preferences.edit().remove("displayTemplate").apply()
            } else {
                mainActivity.saveTemplate(preferences, playerResponse.template)
                // Assets passed in take priority; without them the assets come from
                // cachedTemplateAssets for this template.
                writeAssets(assetsState, templateAssets ?: mainActivity.cachedTemplateAssets(playerResponse.template))
            }
        }

        internal fun readFlag(state: MutableState<Boolean>): Boolean {
            return state.value
        }

        private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
            state.value = z
        }

        internal fun readLabel(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeLabel(state: MutableState<String>, string: String) {
            state.value = string
        }

        internal fun readSource(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeSource(state: MutableState<String>, string: String) {
            state.value = string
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

        internal fun writeIndex(state: MutableIntState, i: Int) {
            state.intValue = i
        }

        internal fun readOrientation(state: MutableState<String>): String {
            return state.value
        }

        private fun writeOrientation(state: MutableState<String>, string: String) {
            state.value = string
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

        internal fun readTemplateError(state: MutableState<String>): String {
            // Every read also passes the value to HealingBridge.templateError, so reading during
            // composition repeats that call on each recomposition.
            val value: String = state.value
            HealingBridge.templateError(value)
            return value
        }

        private fun writeTemplateError(state: MutableState<String>, string: String) {
            state.value = string
        }

        private fun readMessage(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeMessage(state: MutableState<String>, string: String) {
            state.value = string
        }

        internal fun readCaption(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeCaption(state: MutableState<String>, string: String) {
            state.value = string
        }

        internal fun readTitle(state: MutableState<String>): String {
            return state.value
        }

        internal fun writeTitle(state: MutableState<String>, string: String) {
            state.value = string
        }

        private fun readOverlayVisible(state: MutableState<Boolean>): Boolean {
            return state.value
        }
    }

    private var playbackImmersive: Boolean = false
    /**
     * elapsedRealtime is monotonic and counts deep sleep, so uptime measured from here ignores
     * wall-clock changes.
     */
    private val appStartedAtMs = SystemClock.elapsedRealtime()
    private val mediaCacheDelegate: Lazy<SimpleCache> = lazy {
        // The evictor removes least recently used entries once the cache passes 786432000 bytes
        // (750 MiB). The lazy delegate defers building the cache until first use; SimpleCache
        // permits one instance per directory.
        SimpleCache(
            cacheDir.resolve("brightleaf-video-cache"),
            LeastRecentlyUsedCacheEvictor(786432000L),
            StandaloneDatabaseProvider(this)
        )
    }

    @Composable
    private fun FullScreenMedia(item: PlaylistItem, token: String, onFinished: () -> Unit, onTelemetry: (PlaybackTelemetry) -> Unit) {
        // Any type other than "video" is rendered as an image.
        if (item.type == "video") {
            VideoContent(item, token, "contain", Modifier.fillMaxSize(), onFinished, onTelemetry)
        } else {
            ImageContent(item, token, "contain", Modifier.fillMaxSize(), onFinished, onTelemetry)
        }
    }

    @Composable
    fun ImageContent(
        item: PlaylistItem,
        token: String,
        fit: String,
        modifier: Modifier,
        onFinished: () -> Unit,
        onTelemetry: (PlaybackTelemetry) -> Unit
    ) {
        HealingBridge.select(item)
        // Keyed on the same pair as the timer, so a new item starts back at LOADING with no
        // leftover error.
        val status: MutableState<String> = remember(item.mediaId, item.url) { mutableStateOf("LOADING") }
        val errorMessage: MutableState<String> = remember(item.mediaId, item.url) { mutableStateOf("") }
        // The timer runs whether the image loads or fails, so a broken image still advances after
        // its duration. Keying on mediaId and url restarts it when the item changes, and leaving
        // composition cancels it.
        LaunchedEffect(item.mediaId, item.url) {
            // Keep the image on screen for its configured duration, then move on.
            delay(item.durationSeconds.coerceAtLeast(1L) * 1000)
            onFinished()
        }
        val request: ImageRequest = ImageRequest.Builder(this)
            .data(item.url)
            .addHeader("Authorization", "Bearer device:" + token)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .build()
        // Only "cover" crops; any other value, including the "contain" from FullScreenMedia, fits
        // the whole image inside the bounds.
        val scale: ContentScale = if (fit == "cover") ContentScale.Crop else ContentScale.Fit
        // On error the message is cut to 500 characters, with "Image decode failed" used when the
        // throwable has no message.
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
}
