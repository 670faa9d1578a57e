/*
 * Carries one widget's placement, rotation, text styling, format string and display flags, stored
 * exactly as given with no validation.
 */
package com.altevel.player

internal data class TemplateWidget(
    val type: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val rotation: Float,
    val fontSize: Float,
    val color: String,
    val align: String,
    val bold: Boolean,
    val format: String,
    val showCondition: Boolean,
    val includesIcon: Boolean
)
