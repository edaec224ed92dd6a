/*
 * Remembers recently played song ids, newest first and at most 50, as one comma-separated string.
 * init must run before record or ids, because sp is lateinit.
 */
package top.norrafen.player.data

import android.content.Context
import android.content.SharedPreferences

object RecentStore {
    private const val MAX = 50
    private lateinit var sp: SharedPreferences

    fun init(context: Context) { sp = context.applicationContext.getSharedPreferences("feige_recent", Context.MODE_PRIVATE) }

    fun record(id: Long) {
        val list = ids().toMutableList()
        // Removing the id first moves a replayed song to the front instead of listing it twice.
        list.remove(id); list.add(0, id)
        while (list.size > MAX) list.removeAt(list.size - 1)
        sp.edit().putString("ids", list.joinToString(",")).apply()
    }

    fun ids(): List<Long> {
        val raw = sp.getString("ids", "") ?: return emptyList()
        return raw.split(",").mapNotNull { it.trim().toLongOrNull() }
    }
}
