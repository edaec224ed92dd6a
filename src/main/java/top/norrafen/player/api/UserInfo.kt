/*
 * User profile stored by TokenStore.saveSession; optional fields default to zero or empty.
 */
package top.norrafen.player.api

data class UserInfo(
    val id: Int = 0,
    val username: String,
    val credits: Int,
    val role: String,
    val googleLinked: Boolean = false,
    val googleEmail: String = "",
    val billingId: String = "",
)
