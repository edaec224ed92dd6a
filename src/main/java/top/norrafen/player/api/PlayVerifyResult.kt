package top.norrafen.player.api

/** 服务端校验结果 */
data class PlayVerifyResult(
    val alreadyCredited: Boolean,  // 该笔已入账过
    val addedCredits: Int,         // 本次新加的点数
    val credits: Int               // 当前余额
)
