/*
 * Keeps a set of song uri strings in private preferences. add writes back the current set plus the
 * uri, so adding a duplicate changes nothing.
 */
package top.norrafen.player.data

import android.content.Context

/** 用户从列表移除的歌曲 uri：重新扫描时跳过。 */
object ExcludeStore {
    private const val PREF = "exclude"
    private const val KEY = "uris"

    private fun sp(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun uris(context: Context): Set<String> = sp(context).getStringSet(KEY, emptySet()) ?: emptySet()

    fun add(context: Context, uri: String) =
        sp(context).edit().putStringSet(KEY, uris(context) + uri).apply()

    fun clear(context: Context) = sp(context).edit().clear().apply()
}
