package top.norrafen.player.api

/** 抠出的一句歌词（逐行 + 逐字） */
data class ExtractResult(
    val line: String,
    val word: String,
    val cost: Int,
    val credits: Int
)
