/*
 * Describes a clipping path string plus the coordinate space and viewport its numbers use.
 */
package com.altevel.player

internal data class TemplateMask(
    val pathData: String,
    val coordinateSpace: String,
    val viewportWidth: Float,
    val viewportHeight: Float
)
