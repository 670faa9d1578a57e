/*
 * Clips content to a template mask path. Each outline request parses the mask's path data into an
 * Android Path, builds a scale-and-translate matrix that carries mask coordinates into the
 * window's local pixels, transforms the path and wraps it as a Compose generic outline. The
 * window's x, y, width and height place the clipped region in the same units as template-percent
 * masks.
 */
package com.altevel.player

import android.graphics.Matrix
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.graphics.PathParser

internal class TemplatePathShape(
    private val mask: TemplateMask,
    private val window: TemplateWindow
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // A null or failed parse falls back to the full window rectangle, so content is left
        // unclipped.
        val source = runCatching { PathParser.createPathFromPathData(mask.pathData) }.getOrNull()
            ?: return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        // Percent example: window x=25, width=50 and size.width=200 give scale 4 and offset -100,
        // so mask x 25 lands at 0 and 75 at 200. Normalized masks are first multiplied by 100, and
        // pixel masks are divided by the viewport and then multiplied by 100, to reach percent.
        // Any other space stretches the viewport over the size and ignores the window. Window
        // extents floored at 0.01 and viewports floored at 1 keep every division finite.
        val matrix = Matrix()
        // Maps the mask's coordinate space onto this window's local size.
        val values = when (mask.coordinateSpace) {
            "template-percent" -> floatArrayOf(
                size.width / window.width.coerceAtLeast(0.01f), 0f, -window.x * size.width / window.width.coerceAtLeast(0.01f),
                0f, size.height / window.height.coerceAtLeast(0.01f), -window.y * size.height / window.height.coerceAtLeast(0.01f),
                0f, 0f, 1f
            )
            "template-normalized" -> floatArrayOf(
                size.width * 100f / window.width.coerceAtLeast(0.01f), 0f, -window.x * size.width / window.width.coerceAtLeast(0.01f),
                0f, size.height * 100f / window.height.coerceAtLeast(0.01f), -window.y * size.height / window.height.coerceAtLeast(0.01f),
                0f, 0f, 1f
            )
            "canvas-pixels", "template-pixels" -> floatArrayOf(
                size.width * 100f / (mask.viewportWidth.coerceAtLeast(1f) * window.width.coerceAtLeast(0.01f)), 0f,
                -window.x * size.width / window.width.coerceAtLeast(0.01f),
                0f, size.height * 100f / (mask.viewportHeight.coerceAtLeast(1f) * window.height.coerceAtLeast(0.01f)),
                -window.y * size.height / window.height.coerceAtLeast(0.01f),
                0f, 0f, 1f
            )
            else -> floatArrayOf(
                size.width / mask.viewportWidth.coerceAtLeast(1f), 0f, 0f,
                0f, size.height / mask.viewportHeight.coerceAtLeast(1f), 0f,
                0f, 0f, 1f
            )
        }
        // The nine values are read row-major: scale and translation in the first two rows, then an
        // identity perspective row.
        matrix.setValues(values)
        // Changes only the path parsed in this call, so each outline starts from untransformed
        // data.
        source.transform(matrix)
        return Outline.Generic(source.asComposePath())
    }
}
