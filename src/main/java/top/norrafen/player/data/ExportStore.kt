/*
 * Builds one zip from the non-empty files in the app's lyrics and covers directories, plus a JSON
 * index of the matching songs, and returns where the zip was written. The part of each file name
 * before the first dot is taken as the song id. Songs from SongCache are kept in the index only
 * when their id matches one of those names.
 */
package top.norrafen.player.data

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 导出已缓存的歌词和封面：一个 zip，内含 lyrics/、covers/ 和 songs.json（歌曲 id → 标题、歌手、位置）。
 */
object ExportStore {
    /** 返回 zip 的路径；没有任何歌词或封面时返回 null。 */
    fun exportAll(context: Context): String? {
        val lyrics = File(context.filesDir, "lyrics").listFiles()?.filter { it.length() > 0 }.orEmpty()
        val covers = File(context.filesDir, "covers").listFiles()?.filter { it.length() > 0 }.orEmpty()
        if (lyrics.isEmpty() && covers.isEmpty()) return null
        // A lyrics file and a cover file for id 42 both give "42", so that song appears once in
        // songs.json.
        val ids = (lyrics + covers).map { it.name.substringBefore('.') }.toSet()
        val songs = JSONArray()
        SongCache.load(context).filter { it.id.toString() in ids }.forEach {
            songs.put(JSONObject().put("id", it.id).put("title", it.title).put("artist", it.artist)
                .put("uri", it.uri).put("folder", it.folder))
        }
        // Android 10 以下写公共下载目录（需存储权限），以上写应用自己的下载目录。
        val dir = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        else context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "export")
        dir.mkdirs()
        // Locale.US keeps the digits in the name ASCII whatever the device locale is.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val out = File(dir, "feige_export_$stamp.zip")
        ZipOutputStream(out.outputStream()).use { zip ->
            lyrics.forEach { zip.putNextEntry(ZipEntry("lyrics/${it.name}")); zip.write(it.readBytes()) }
            covers.forEach { zip.putNextEntry(ZipEntry("covers/${it.name}")); zip.write(it.readBytes()) }
            zip.putNextEntry(ZipEntry("songs.json"))
            zip.write(songs.toString(2).toByteArray())
        }
        return out.absolutePath
    }
}
