package top.norrafen.player.model

import android.content.Context
import android.net.Uri

import java.io.InputStream

import top.norrafen.player.smb.SmbClient

// SMB 曲目统一用 smb://host/share/path 表示，通过这里分流打开。
object SongIO {

    fun isSmb(song: Song): Boolean = song.uri.startsWith("smb://", ignoreCase = true)

    fun isOnline(song: Song): Boolean = song.uri.startsWith("qishui://", ignoreCase = true)

    fun onlineId(song: Song): Int? = if (isOnline(song)) song.uri.substringAfter("://").substringBefore("#").toIntOrNull() else null

    fun onlineTrackId(song: Song): String = if (isOnline(song)) song.uri.substringAfter("#", "") else ""

    fun onlineKey(id: Int, trackId: String): String = if (trackId.isBlank()) "qishui://$id" else "qishui://$id#$trackId"

    fun open(context: Context, song: Song): InputStream? =
        when {
            isSmb(song) -> SmbClient.open(context, song.uri)
            // Online tracks have no stream here, so callers must handle null.
            isOnline(song) -> null
            else -> context.contentResolver.openInputStream(Uri.parse(song.uri))
        }
}
