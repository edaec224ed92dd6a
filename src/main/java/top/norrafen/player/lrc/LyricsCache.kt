/*
 * Stores and reads back per-song lyrics as two text files, named by song id with line and word
 * suffixes, in a lyrics folder under the app's files directory.
 */
package top.norrafen.player.lrc

import android.content.Context
import java.io.File
import top.norrafen.player.model.Song

object LyricsCache {
    /**
     * The folder is created on every call, so save can write without checking that it exists.
     */
    private fun dir(context: Context): File = File(context.filesDir, "lyrics").apply { mkdirs() }

    /** 读已缓存的(line, word), 没有返回 null; 单槽缺失补空串。 */
    fun load(context: Context, song: Song): Pair<String, String>? {
        val line = File(dir(context), "${song.id}.line.lrc")
        val word = File(dir(context), "${song.id}.word.lrc")
        if (!line.exists() && !word.exists()) return null
        return Pair(
            if (line.exists()) line.readText() else "",
            if (word.exists()) word.readText() else "",
        )
    }

    /** 保存识别结果: 规范化后按槽分别写 line/word 两个 .lrc 文件。 */
    fun save(context: Context, song: Song, line: String, word: String) {
        val d = dir(context)
        // Both slots pass through LrcParser.normalize before writing, so stored files always hold
        // the normalized form of what save receives.
        val (lineOut, wordOut) = LrcParser.normalize(line, word)
        File(d, "${song.id}.line.lrc").writeText(lineOut)
        File(d, "${song.id}.word.lrc").writeText(wordOut)
    }
}
