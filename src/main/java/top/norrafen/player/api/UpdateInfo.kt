/*
 * Value holder for an update: version code and name, notes, url.
 */
package top.norrafen.player.api

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val url: String,
)
