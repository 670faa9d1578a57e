/*
 * Holds an optional background file and frame overlay file; either may be null.
 */
package com.altevel.player

import java.io.File

internal data class TemplateAssets(
    val background: File?,
    val frameOverlay: File?
)
