/*
 * Stores the scanned song list as one JSON array string under a single preferences key. load
 * rebuilds Song objects from that string, and clear wipes the preferences file. Each call opens
 * the preferences anew, and nothing is held in memory.
 */
package top.norrafen.player.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import top.norrafen.player.model.Song

/**
 * Persistent cache of the scanned song list.
 */
object SongCache {
    private const val PREF = "song_cache"
    private const val KEY = "json"

    /**
     * Each save overwrites the previously cached list completely rather than merging with it.
     * apply() writes to disk asynchronously.
     */
    fun save(context: Context, songs: List<Song>) {
        val a = JSONArray()
        songs.forEach {
            a.put(
                JSONObject()
                    .put("id", it.id)
                    .put("uri", it.uri)
                    .put("title", it.title)
                    .put("artist", it.artist)
                    .put("durationMs", it.durationMs)
                    .put("size", it.size)
                    .put("album", it.album)
                    .put("albumId", it.albumId)
                    .put("folder", it.folder)
            )
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, a.toString()).apply()
    }

    fun load(context: Context): List<Song> {
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Only id, uri and title are required. If any entry lacks one of them, or the JSON is
        // malformed, the whole load returns an empty list rather than skipping that entry. The
        // remaining fields take org.json's defaults when absent.
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                Song(
                    id = o.getLong("id"),
                    uri = o.getString("uri"),
                    title = o.getString("title"),
                    artist = o.optString("artist"),
                    durationMs = o.optLong("durationMs"),
                    size = o.optLong("size"),
                    album = o.optString("album"),
                    albumId = o.optLong("albumId"),
                    folder = o.optString("folder"),
                )
            }
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * Clears every key in the song_cache preferences file, not only the JSON entry.
     */
    fun clear(context: Context) =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
}
