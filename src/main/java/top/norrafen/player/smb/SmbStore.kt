/*
 * Keeps the SMB settings in private SharedPreferences and hands them to SmbClient. load returns
 * null unless both host and share are non-blank; isConfigured and SmbClient rely on that null.
 * save and clear both call SmbClient.reset, so the next file call rebuilds its context from what
 * was just written.
 */
package top.norrafen.player.smb

import android.content.Context

/** 持久化 SMB 连接配置（重启后保留）。明文存 SharedPreferences */
object SmbStore {
    private const val PREF = "smb_config"

    fun load(context: Context): SmbConfig? {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Host and share are trimmed on both save and load, so a value made only of spaces counts
        // as unset.
        val host = sp.getString("host", "")?.trim().orEmpty()
        val share = sp.getString("share", "")?.trim().orEmpty()
        if (host.isEmpty() || share.isEmpty()) return null
        return SmbConfig(
            host = host,
            share = share,
            username = sp.getString("username", "").orEmpty(),
            password = sp.getString("password", "").orEmpty(),
            path = sp.getString("path", "").orEmpty()
        )
    }

    fun save(context: Context, cfg: SmbConfig) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("host", cfg.host.trim())
            .putString("share", cfg.share.trim())
            .putString("username", cfg.username)
            .putString("password", cfg.password)
            .putString("path", cfg.path.trim())
            .apply()
        SmbClient.reset()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
        SmbClient.reset()
    }

    fun isConfigured(context: Context): Boolean = load(context) != null
}
