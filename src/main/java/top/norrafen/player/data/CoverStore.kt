/*
 * Keeps one cover file per song id in the app's private covers directory, which is created on
 * every access.
 */
package top.norrafen.player.data

import android.content.Context
import java.io.File
import top.norrafen.player.model.Song

/** 每首歌自己的封面（选图、云端生成或在线封面），按歌曲 id 存为文件。 */
object CoverStore {
    private fun dir(context: Context): File = File(context.filesDir, "covers").apply { mkdirs() }

    fun file(context: Context, songId: Long): File = File(dir(context), "$songId.jpg")

    /**
     * length() is 0 for a missing file too, so a missing file and an empty file both count as no
     * cover.
     */
    fun exists(context: Context, songId: Long): Boolean = file(context, songId).length() > 0

    /** 保存成功返回 true；空数据或写入失败返回 false。 */
    fun save(context: Context, song: Song, bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        return runCatching { file(context, song.id).writeBytes(bytes) }.isSuccess
    }
}
