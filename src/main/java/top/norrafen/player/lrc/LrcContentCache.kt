/*
 * Stores a pair of lyric strings per user and hash as a versioned JSON file under the app's files
 * directory, and reads the pair back. save and load share the path from file, and any failure is
 * swallowed, so load returns null.
 */
package top.norrafen.player.lrc

import android.content.Context
import org.json.JSONObject
import java.io.File

object LrcContentCache {

    private const val VERSION = 1

    fun save(
        context: Context,
        userId: Int,
        hash: String,
        line: String,
        word: String,
    ) {
        runCatching {
            val f = file(context, userId, hash)
            f.parentFile?.mkdirs()
            f.writeText(
                JSONObject()
                    .put("v", VERSION)
                    .put("line", line)
                    .put("word", word)
                    .toString(),
            )
        }
    }

    fun load(context: Context, userId: Int, hash: String): Pair<String, String>? {
        return runCatching {
            val f = file(context, userId, hash)
            if (!f.exists()) return null
            val o = JSONObject(f.readText())
            // A missing "v" reads as 0 under optInt, so unversioned or older files are treated as
            // absent.
            if (o.optInt("v") != VERSION) return null
            val line = o.optString("line")
            val word = o.optString("word")
            // One non-blank string is enough to return the pair; optString yields an empty string
            // for a missing key.
            if (line.isBlank() && word.isBlank()) null else Pair(line, word)
        }.getOrNull()
    }

    private fun file(context: Context, userId: Int, hash: String): File =
        File(File(context.filesDir, "lrc_content_cache/$userId"), "$hash.json")
}
