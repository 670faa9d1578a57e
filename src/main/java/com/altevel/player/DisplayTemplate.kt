/*
 * Immutable value types that describe a display template: canvas size, orientation, optional asset
 * URLs, a content window and widgets. A DigitalClockConfig defaults to "system" mode, with the
 * date shown and a 12-hour clock.
 */
package com.altevel.player

internal data class DigitalClockConfig(
    val mode: String = "system",
    val showDate: Boolean = true,
    val hour24: Boolean = false,
    val trailingClockImageDataUrl: String = "",
)

internal data class DisplayTemplate(
    val id: String,
    val name: String,
    val orientation: String,
    val assetUrl: String?,
    val backgroundAssetUrl: String?,
    val frameOverlayAssetUrl: String?,
    val legacyFrameOverlay: Boolean,
    val canvasWidth: Float,
    val canvasHeight: Float,
    val contentWindow: TemplateWindow,
    val widgets: List<TemplateWidget>,
)
