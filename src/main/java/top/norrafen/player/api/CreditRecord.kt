/*
 * One credit entry: change amount, resulting balance, kind, detail and creation time.
 */
package top.norrafen.player.api

data class CreditRecord(
    val id: Long,
    val delta: Int,
    val balanceAfter: Int,
    val kind: String,
    val detail: String,
    val createdAt: Double
)
