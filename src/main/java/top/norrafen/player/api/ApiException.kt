/*
 * Exception carrying a status code plus optional cost, duration and credit-balance details.
 */
package top.norrafen.player.api

class ApiException(
    val status: Int,
    override val message: String,
    val requiredCost: Int = 0,
    val durationSeconds: Double = 0.0,
    val credits: Int = -1          // -1 表示未附带点数余额
) : Exception(message)
