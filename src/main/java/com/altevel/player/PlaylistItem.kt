/*
 * Describes one playlist media entry; the hash and name default to empty.
 */
package com.altevel.player

data class PlaylistItem(
    val mediaId: String,
    val url: String,
    val type: String,
    val durationSeconds: Long,
    val sha256: String = "",
    val name: String = ""
)
