/*
 * Renders one template widget as a single-line row holding an optional icon and then text, with
 * sizes scaled from the template's design canvas to the actual canvas width. Font size, color and
 * icon size are worked out first. The widget's align string then picks both the row arrangement
 * and the text alignment, and any value other than right or center falls back to start and left.
 */
package com.altevel.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

internal class TemplateWidgetBoxContent(
    private val widget: TemplateWidget,
    private val canvasWidth: Float,
    private val template: DisplayTemplate,
    private val activity: MainActivity,
    private val value: String
) {
    @Composable
    fun Content(scope: BoxWithConstraintsScope) {
        // Scales in proportion to the canvas and never goes below 8: fontSize 20 on a 1920-wide
        // template drawn at 960 gives 10. The coerceAtLeast(1f) keeps a zero template width from
        // causing a divide by zero.
        val fontSize = (widget.fontSize * canvasWidth / template.canvasWidth.coerceAtLeast(1f)).coerceAtLeast(8f)
        // parseColor throws on a color string it cannot read, and runCatching turns that into the
        // fixed fallback color.
        val color = runCatching { Color(android.graphics.Color.parseColor(widget.color)) }
            .getOrDefault(Color(0xFF1E4380))
        // The icon is limited by both the box height and the text size and is never smaller than
        // 10dp. For example, a 40dp box with font 10 gives min(18.4, 11.2), which is 11.2dp.
        val iconSize = min(
            scope.maxHeight.value * 0.46f,
            fontSize * 1.12f
        ).coerceAtLeast(10f).dp

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = when (widget.align) {
                "right" -> Arrangement.End
                "center" -> Arrangement.Center
                else -> Arrangement.Start
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (widget.includesIcon) {
                activity.TemplateWidgetIcon(
                    widgetType = widget.type,
                    tint = color,
                    modifier = Modifier.size(iconSize)
                )
                Spacer(Modifier.width(iconSize * 0.34f))
            }
            Text(
                text = value,
                color = color,
                fontSize = fontSize.sp,
                fontWeight = if (widget.bold) FontWeight.Bold else FontWeight.Normal,
                textAlign = when (widget.align) {
                    "right" -> TextAlign.Right
                    "center" -> TextAlign.Center
                    else -> TextAlign.Left
                },
                maxLines = 1
            )
        }
    }
}
