/*
 * Keeps the login session and user profile in one private preferences file. init must run first,
 * because every property and method reads the lateinit prefs. Setters and saveSession write in the
 * background through apply.
 */
package top.norrafen.player.api

import android.content.Context
import android.content.SharedPreferences

/** 持久化 token + 用户信息。 */
object TokenStore {

    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        // Uses the application context, so the singleton does not keep the passed Activity or
        // Service alive.
        sp = context.applicationContext.getSharedPreferences("feige", Context.MODE_PRIVATE)
    }

    /**
     * A missing key reads as an empty string. getString can return null, so the elvis keeps the
     * type non-null.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()

    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) = sp.edit().putString("username", v).apply()

    var credits: Int
        get() = sp.getInt("credits", 0)
        set(v) = sp.edit().putInt("credits", v).apply()

    var userId: Int
        get() = sp.getInt("user_id", 0)
        set(v) = sp.edit().putInt("user_id", v).apply()

    /**
     * Defaults to "user" when the key is unset or after clear.
     */
    var role: String
        get() = sp.getString("role", "user") ?: "user"
        set(v) = sp.edit().putString("role", v).apply()

    var googleLinked: Boolean
        get() = sp.getBoolean("google_linked", false)
        set(v) = sp.edit().putBoolean("google_linked", v).apply()

    var googleEmail: String
        get() = sp.getString("google_email", "") ?: ""
        set(v) = sp.edit().putString("google_email", v).apply()

    var billingId: String
        get() = sp.getString("billing_id", "") ?: ""
        set(v) = sp.edit().putString("billing_id", v).apply()

    /**
     * Only a non-empty token counts as logged in, so an empty token or clear logs out.
     */
    val loggedIn: Boolean get() = token.isNotEmpty()

    /**
     * All eight fields go through one editor and one apply, so they are stored together rather
     * than as separate writes.
     */
    fun saveSession(sessionToken: String, user: UserInfo) {
        sp.edit()
            .putString("token", sessionToken)
            .putInt("user_id", user.id)
            .putString("username", user.username)
            .putInt("credits", user.credits)
            .putString("role", user.role)
            .putBoolean("google_linked", user.googleLinked)
            .putString("google_email", user.googleEmail)
            .putString("billing_id", user.billingId)
            .apply()
    }

    /**
     * Removes every key, so all getters fall back to their defaults.
     */
    fun clear() = sp.edit().clear().apply()
}
