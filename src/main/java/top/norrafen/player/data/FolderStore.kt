/*
 * Keeps the added folder uris in private preferences as a JSON array string, so the order is kept,
 * which a preferences string set does not do. Every change reads the whole list, edits it and
 * writes it back.
 */
package top.norrafen.player.data

import android.content.Context
import android.net.Uri
import org.json.JSONArray

/** 已添加的音乐文件夹（SAF tree uri），按添加顺序。 */
object FolderStore {
    private const val PREF = "folders"
    private const val KEY = "uris"

    private fun sp(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun uris(context: Context): List<String> {
        val a = JSONArray(sp(context).getString(KEY, null) ?: "[]")
        return (0 until a.length()).map { a.getString(it) }
    }

    private fun write(context: Context, list: List<String>) =
        sp(context).edit().putString(KEY, JSONArray(list).toString()).apply()

    /** 已存在则不重复添加。 */
    fun add(context: Context, uri: Uri) {
        val list = uris(context)
        if (uri.toString() !in list) write(context, list + uri.toString())
    }

    /**
     * List minus an element removes only its first match; since add never stores duplicates, that
     * match is the only one.
     */
    fun remove(context: Context, uri: Uri) = write(context, uris(context) - uri.toString())

    fun clearAll(context: Context) = sp(context).edit().clear().apply()
}
