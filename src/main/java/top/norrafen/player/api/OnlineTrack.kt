package top.norrafen.player.api

/** 整首播放所需内容 */
data class OnlineTrack(
    val audioUrl: String,
    val lineLrc: String,
    val wordLrc: String,
    val coverUrl: String
)
