package top.norrafen.player.api

/** 封面结果；图片二进制 */
data class CoverResult(
    val image: ByteArray,
    val cost: Int,
    val credits: Int
)
