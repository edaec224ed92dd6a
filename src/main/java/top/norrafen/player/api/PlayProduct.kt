package top.norrafen.player.api

/** 一个充值档位：productId + 到账点数 */
data class PlayProduct(
    val productId: String,
    val credits: Int
)
