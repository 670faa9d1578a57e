package com.altevel.player

/**
 * Geometry and styling for one window within a template: position and size,
 * how content is fitted, scaled and offset inside it, and an optional mask.
 */
internal data class TemplateWindow(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val fitMode: String,
    val clipOverflow: Boolean,
    val contentScale: Float,
    val contentOffsetX: Float,
    val contentOffsetY: Float,
    val borderRadius: Float,
    val mask: TemplateMask? = null,
)
