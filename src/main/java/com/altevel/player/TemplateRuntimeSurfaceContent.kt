/*
 * Renders a display template around one playlist item as stacked layers: a stretched background
 * image, the item's video or image inside a positioned content window, an optional frame overlay,
 * and then the widgets. TemplateRuntimeScene puts all inputs into a TemplateRuntimeSurfaceContent
 * and calls its scoped composable inside BoxWithConstraints, so maxWidth and maxHeight are the
 * scene's measured size. Window and widget geometry are given as percentages of that size. Image
 * decode failures are passed to onTemplateError as text.
 */
package com.altevel.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * Holds the scene inputs so the scoped composable below needs no parameters; a new instance is
 * built each time TemplateRuntimeScene runs.
 */
private class TemplateRuntimeSurfaceContent(
    private val template: DisplayTemplate,
    private val assets: TemplateAssets,
    private val activity: MainActivity,
    private val onTemplateError: (String) -> Unit,
    private val item: PlaylistItem,
    private val token: String,
    private val onEnded: () -> Unit,
    private val onTelemetry: (PlaybackTelemetry) -> Unit,
    private val widgetValues: MutableState<Map<String, String>>
) {
@Composable
fun BoxWithConstraintsScope.TemplateRuntimeSurfaceContent() {
    val window = template.contentWindow
    // Window size is a percentage of the scene, e.g. width 25 on a 1000.dp scene gives 250.dp.
    val windowWidth = maxWidth * (window.width / 100f)
    val windowHeight = maxHeight * (window.height / 100f)
    // Maps template canvas units to dp; coerceAtLeast(1f) keeps a zero canvas size from dividing
    // by zero, e.g. canvas 1920 on 960.dp gives 0.5.
    val widthScale = maxWidth.value / template.canvasWidth.coerceAtLeast(1f)
    val heightScale = maxHeight.value / template.canvasHeight.coerceAtLeast(1f)
    // Uses the smaller axis scale, e.g. borderRadius 40 with scales 0.5 and 0.6 gives 20.dp.
    val radius = (window.borderRadius * minOf(widthScale, heightScale)).dp
    // A mask path, when present, replaces the rounded corners.
    val shape = window.mask?.let { TemplatePathShape(it, window) } ?: RoundedCornerShape(radius)
    val density = LocalDensity.current
    // Offsets are a percentage of the window, not the scene, and are converted to pixels because
    // graphicsLayer translation is in pixels.
    val contentTranslationX = with(density) { (windowWidth * (window.contentOffsetX / 100f)).toPx() }
    val contentTranslationY = with(density) { (windowHeight * (window.contentOffsetY / 100f)).toPx() }

    assets.background?.also { background -> AsyncImage(
        model = ImageRequest.Builder(activity).data(background).diskCachePolicy(CachePolicy.ENABLED).memoryCachePolicy(CachePolicy.ENABLED).build(),
        contentDescription = "Template background",
        modifier = Modifier.fillMaxSize().zIndex(0f),
        contentScale = ContentScale.FillBounds,
        onError = { onTemplateError("Template background decode failed") }
    ) }
    // Clipping is only applied when clipOverflow is set, so without it, scaled or shifted content
    // can draw outside the window.
    Box(
        modifier = Modifier
            .offset(x = maxWidth * (window.x / 100f), y = maxHeight * (window.y / 100f))
            .size(windowWidth, windowHeight)
            .then(if (window.clipOverflow) Modifier.clip(shape).graphicsLayer { this.shape = shape; clip = true; compositingStrategy = CompositingStrategy.Offscreen }.clipToBounds() else Modifier)
            .zIndex(1f)
    ) {
        // Scale and shift happen in a graphics layer, so the content still lays out at the full
        // window size.
        val contentModifier = Modifier.fillMaxSize().graphicsLayer(
            scaleX = window.contentScale,
            scaleY = window.contentScale,
            translationX = contentTranslationX,
            translationY = contentTranslationY
        )
        // Any item type other than "video" is shown as an image.
        if (item.type == "video") {
            activity.VideoContent(item, token, window.fitMode, contentModifier, onEnded, onTelemetry)
        } else {
            activity.ImageContent(item, token, window.fitMode, contentModifier, onEnded, onTelemetry)
        }
    }
    // The overlay is drawn above the content window but below the widgets.
    assets.frameOverlay?.also { frameOverlay -> Box(
        modifier = Modifier.fillMaxSize().zIndex(2f).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    ) {
        AsyncImage(
            model = ImageRequest.Builder(activity).data(frameOverlay).diskCachePolicy(CachePolicy.ENABLED).memoryCachePolicy(CachePolicy.ENABLED).build(),
            contentDescription = "Template frame overlay",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            onSuccess = { onTemplateError("") },
            onError = { onTemplateError("Template frame overlay decode failed") }
        )
    } }
    // Each widget reads its value by its type, so widgets of the same type show the same value,
    // and a missing key gives an empty string.
    template.widgets.forEach { widget ->
        widgetValues.value[widget.type].orEmpty().also { value ->
            activity.TemplateWidgetView(
                template = template,
                widget = widget,
                value = value,
                rootWidth = maxWidth,
                rootHeight = maxHeight,
                modifier = Modifier.zIndex(3f)
            )
        }
    }
}
}

/** Draws the template scene in a box of its own, reporting asset decode errors to [onTemplateError]. */
@Composable
internal fun MainActivity.TemplateRuntimeScene(
    template: DisplayTemplate,
    assets: TemplateAssets,
    modifier: Modifier,
    item: PlaylistItem,
    assetToken: String,
    widgetValues: MutableState<Map<String, String>>,
    onFinished: () -> Unit,
    onTelemetry: (PlaybackTelemetry) -> Unit,
    onTemplateError: (String) -> Unit,
) {
    val content = TemplateRuntimeSurfaceContent(template, assets, this, onTemplateError, item, assetToken, onFinished, onTelemetry, widgetValues)
    BoxWithConstraints(modifier = modifier) {
        // Runs inside BoxWithConstraints so the content gets its scope and constraints.
        with(content) { TemplateRuntimeSurfaceContent() }
    }
}
