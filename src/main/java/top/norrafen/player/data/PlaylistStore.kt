/*
 * Keeps playlists as a single JSON array string in a private SharedPreferences file. readAll
 * parses it into a mutable list of Playlist objects, and writeAll serialises a list back into it.
 * Nothing is cached between calls, so every public method reads from storage afresh. Mutating
 * methods read the whole list, change one entry in memory, and write the whole list back.
 */
package top.norrafen.player.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 播放列表索引：仅保存「歌单 id + 歌单名 + 包含的歌曲 id」。
 * 不持有任何音频文件——删除歌单不会影响实际文件。
 */
object PlaylistStore {
    private const val PREF = "playlists"
    private const val KEY = "json"

    private fun sp(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Malformed JSON, or an entry without an id or name, makes the whole result empty instead of
     * throwing. A missing songIds array gives that playlist an empty song list.
     */
    private fun readAll(context: Context): MutableList<Playlist> {
        val raw = sp(context).getString(KEY, null) ?: return mutableListOf()
        return try {
            val a = JSONArray(raw)
            val out = mutableListOf<Playlist>()
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val idArr = o.optJSONArray("songIds") ?: JSONArray()
                val ids = mutableListOf<Long>()
                for (j in 0 until idArr.length()) ids += idArr.getLong(j)
                out += Playlist(o.getLong("id"), o.getString("name"), ids)
            }
            out
        } catch (_: Throwable) { mutableListOf() }
    }

    /**
     * Replaces the stored array entirely. apply() commits to memory at once and writes to disk
     * asynchronously.
     */
    private fun writeAll(context: Context, list: List<Playlist>) {
        val a = JSONArray()
        for (p in list) {
            val ids = JSONArray()
            p.songIds.forEach { ids.put(it) }
            a.put(JSONObject().put("id", p.id).put("name", p.name).put("songIds", ids))
        }
        sp(context).edit().putString(KEY, a.toString()).apply()
    }

    fun list(context: Context): List<Playlist> = readAll(context)

    fun get(context: Context, id: Long): Playlist? = readAll(context).firstOrNull { it.id == id }

    fun create(context: Context, name: String): Playlist {
        val all = readAll(context)
        // The id is the creation time in milliseconds. It is not checked against existing ids.
        val p = Playlist(id = System.currentTimeMillis(), name = name, songIds = emptyList())
        all += p
        writeAll(context, all)
        return p
    }

    fun rename(context: Context, id: Long, name: String) {
        val all = readAll(context)
        val idx = all.indexOfFirst { it.id == id }
        // An unknown playlist id leaves storage untouched.
        if (idx < 0) return
        all[idx] = all[idx].copy(name = name)
        writeAll(context, all)
    }

    /** 删除歌单 = 仅删除索引，音频文件不受影响。 */
    fun delete(context: Context, id: Long) {
        val all = readAll(context)
        // Removes every entry with this id. If none match, the unchanged list is still rewritten.
        all.removeAll { it.id == id }
        writeAll(context, all)
    }

    /** 给歌单追加一首歌；若已存在则忽略返回 false。*/
    fun addSong(context: Context, id: Long, songId: Long): Boolean {
        val all = readAll(context)
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return false
        val p = all[idx]
        // Returning false here means addSong never stores a second copy of a song id in a
        // playlist.
        if (songId in p.songIds) return false
        all[idx] = p.copy(songIds = p.songIds + songId)
        writeAll(context, all)
        return true
    }

    /** 仅从歌单移除索引，不动文件。 */
    fun removeSong(context: Context, id: Long, songId: Long) {
        val all = readAll(context)
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return
        // Kotlin's list minus drops only the first occurrence of songId. An absent songId still
        // causes a rewrite of the unchanged list.
        all[idx] = all[idx].copy(songIds = all[idx].songIds - songId)
        writeAll(context, all)
    }

    /**
     * A missing playlist counts as not containing the song.
     */
    fun contains(context: Context, id: Long, songId: Long): Boolean =
        get(context, id)?.songIds?.contains(songId) == true
}
