package com.altevel.player

import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class MainActivity : ComponentActivity() {

    @Composable
    private fun TemplateWidgetView(template: DisplayTemplate, widget: TemplateWidget, deviceToken: String, scaleX: Float, scaleY: Float, modifier: Modifier = Modifier) {
        val widgetModifier = modifier
            .offset(x = (widget.x / 100f * scaleX).dp, y = (widget.y / 100f * scaleY).dp)
            .size(width = (widget.width / 100f * scaleX).dp, height = (widget.height / 100f * scaleY).dp)
            .graphicsLayer(rotationZ = widget.rotation)
            .clipToBounds()
        BoxWithConstraints(modifier = widgetModifier, contentAlignment = when (widget.align) { "right" -> Alignment.CenterEnd; "center" -> Alignment.Center; else -> Alignment.CenterStart }) {
            when (widget.type) {
                "text", "clock" -> TemplateText(widget, scaleX, template.kind == "qr")
                "image" -> AsyncImage(
                    model = ImageRequest.Builder(this@MainActivity)
                        .data(absoluteUrl(widget.url, deviceToken))
                        .size(coil.size.Size.ORIGINAL)
                        .addHeader("Authorization", "Bearer device:$deviceToken")
                        .build(),
                    contentDescription = "",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (widget.fit == "contain") ContentScale.Fit else ContentScale.Crop,
                )
                "video" -> AndroidView(
                    factory = {
                        PlayerView(it).apply {
                            this.player = ExoPlayer.Builder(it).build().apply {
                                val source = ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory().setDefaultRequestProperties(mapOf("Authorization" to "Bearer device:$deviceToken")))
                                    .createMediaSource(MediaItem.fromUri(absoluteUrl(widget.url, deviceToken)))
                                setMediaSource(source)
                                repeatMode = ExoPlayer.REPEAT_MODE_ALL; playWhenReady = true
                            }
                            useController = false
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }

    @Composable
    fun VideoContent(item: PlaylistItem, deviceToken: String, fit: String, modifier: Modifier, onEnded: () -> Unit, onTelemetry: (PlaybackTelemetry) -> Unit) {
        HealingBridge.select(item)
        val player = remember(item.url, deviceToken) {
            val source = DefaultHttpDataSource.Factory().setDefaultRequestProperties(mapOf("Authorization" to "Bearer device:$deviceToken"))
            val dataSource = OfflineBridge.upstream(CacheDataSource.Factory().setCache(getMediaCache()), source).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
                .build().apply { repeatMode = ExoPlayer.REPEAT_MODE_OFF; setMediaItem(MediaItem.fromUri(item.url)); prepare(); playWhenReady = true }
        }
        var error by remember(player) { mutableStateOf("") }
        val currentTelemetry = rememberUpdatedState(onTelemetry)
        val currentEnded = rememberUpdatedState(onEnded)
        DisposableEffect(player) {
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    currentTelemetry.value(videoTelemetry(player, item, error))
                    if (state == Player.STATE_ENDED) currentEnded.value()
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    currentTelemetry.value(videoTelemetry(player, item, error))
                }
                override fun onPlayerError(exception: PlaybackException) { error = exception.message ?: exception.errorCodeName; currentTelemetry.value(videoTelemetry(player, item, error)) }
            }
            player.addListener(listener)
            onDispose { player.removeListener(listener) }
        }
        LaunchedEffect(player) { while (isActive) { currentTelemetry.value(videoTelemetry(player, item, error)); delay(1000) } }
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

    private fun absoluteUrl(base: String, value: String) = OfflineBridge.localUrl(this, base, value) ?: when {
        value.isBlank() -> ""
        value.startsWith("http://") || value.startsWith("https://") -> value
        base.isEmpty() -> value
        else -> "${base.trimEnd('/')}/${value.trimStart('/')}"
    }

}
