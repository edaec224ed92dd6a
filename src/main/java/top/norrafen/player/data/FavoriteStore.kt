package top.norrafen.player.data

import android.content.Context
import android.content.SharedPreferences

/** 收藏的歌曲 id。 */
object FavoriteStore {
    private lateinit var sp: SharedPreferences

    /**
     * Must run before isFavorite or toggle, or the lateinit access throws.
     */
    fun init(context: Context) { sp = context.applicationContext.getSharedPreferences("feige_favorites", Context.MODE_PRIVATE) }

    private fun ids(): Set<String> = sp.getStringSet("ids", emptySet()) ?: emptySet()

    fun isFavorite(id: Long): Boolean = id.toString() in ids()

    /** 收藏 ↔ 取消收藏。 */
    fun toggle(id: Long) {
        val set = ids().toMutableSet()
        if (!set.remove(id.toString())) set.add(id.toString())
        sp.edit().putStringSet("ids", set).apply()
    }
}
