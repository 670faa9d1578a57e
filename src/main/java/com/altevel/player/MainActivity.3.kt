package com.altevel.player

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class MainActivity : ComponentActivity() {

    companion object

    // ── Self-healing state ────────────────────────────────────────────────────────
    private fun updateSelfHealing(
        preferences: SharedPreferences?,
        state: MutableState<SelfHealingState>,
        next: SelfHealingState,
        persist: Boolean,
    ) {
        // An equal value skips both the state write and the save, so repeating the same state
        // never persists it again.
        if (next == state.value) return
        state.value = next
        if (persist) {
            // Callers passing persist = true must supply non-null preferences, or this throws.
            saveSelfHealingState(preferences!!, next, false)
        }
    }

    @Composable
    private fun TemplateRuntimeSurface(
        template: DisplayTemplate,
        assets: TemplateAssets,
        item: PlaylistItem?,
        assetToken: String,
        weatherValue: String,
        onFinished: () -> Unit,
        onTelemetry: (PlaybackTelemetry) -> Unit,
        onMessage: (String) -> Unit,
    ) {
        var values by remember(template.id, template.widgets, weatherValue) {
            mutableStateOf(templateWidgetValues(template, weatherValue))
        }
        // Uses the same keys as the remember above, so a new template or weather value restarts
        // the loop and recomputes at once rather than waiting 30 seconds.
        LaunchedEffect(template.id, template.widgets, weatherValue) {
            while (isActive) {
                values = templateWidgetValues(template, weatherValue)
                // Refresh widget values every 30 seconds.
                delay(30_000L)
            }
        }
        // Composite the whole template subtree in a single offscreen layer.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().graphicsLayer {
                compositingStrategy = CompositingStrategy.Offscreen
            },
        ) {
            val (scaleX, scaleY, offsetX, offsetY) = displayScale()
            Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
                Box(
                    modifier = Modifier
                        .requiredSize(this@BoxWithConstraints.maxWidth, this@BoxWithConstraints.maxHeight)
                        .graphicsLayer {
                            this.scaleX = scaleX
                            this.scaleY = scaleY
                            translationX = offsetX
                            translationY = offsetY
                            // Scaling pivots on the top-left corner, so the offsets are where that
                            // corner lands. For example, scale 0.5 with offsetX 100 puts the
                            // content between x = 100 and 100 + width / 2.
                            transformOrigin = TransformOrigin(0f, 0f)
                        },
                ) {
                    TemplateRuntimeScene(
                        template = template,
                        assets = assets,
                        modifier = Modifier.fillMaxSize(),
                        item = item,
                        assetToken = assetToken,
                        widgetValues = values,
                        onFinished = onFinished,
                        onTelemetry = onTelemetry,
                    )
                }
            }
        }
    }

    @Composable
    private fun TemplateWidgetIcon(widgetType: String, tint: Color, modifier: Modifier = Modifier) {
        Canvas(modifier = modifier) {
            // Stroke is 8.5% of the shorter side, with a floor of 1.5 px. A 24 px icon gets 2.04
            // px, while a 12 px icon would get 1.02 px and is raised to 1.5.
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
                    // Both ring lines start at 7% height, above the 16% top of the outline, so
                    // they stick out of it.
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
                    // Eight rays are spaced 45° apart, starting to the right and turning clockwise
                    // because y grows downward. With the outer end at 45% plus a round cap of
                    // 4.25%, they reach 49.25% of the shorter side and stay inside the canvas.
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
}
