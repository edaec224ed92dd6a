/*
 * Describes an online song's ids, title, artist, millisecond duration and cover URL.
 */
package top.norrafen.player.api

data class OnlineSong(
    val id: Int,
    val trackId: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val coverUrl: String
)
