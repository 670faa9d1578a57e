/*
 * Bundles the device token, recovery credential, orientation, playlist items and optional
 * template, with every field defaulting to empty.
 */
package com.altevel.player

internal data class PlayerResponse(
    val deviceToken: String = "",
    val recoveryCredential: String = "",
    val orientation: String = "",
    val items: List<PlaylistItem> = emptyList(),
    val templatePresent: Boolean = false,
    val template: DisplayTemplate? = null
)
