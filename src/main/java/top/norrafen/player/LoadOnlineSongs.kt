package top.norrafen.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song
import top.norrafen.player.model.SongIO

/**
 * 拉取“网络新歌”列表，转换为可播放的 Song。
 */
internal suspend fun MainActivity.loadOnlineSongs() {
    val res = withContext(Dispatchers.IO) {
        runCatching { Api.onlineSongs() }
    }
    // The loading flag is cleared before the result is checked, so it resets on both success and
    // failure.
    onlineLoading = false
    res.onSuccess { list ->
        onlineSongs = list.map { s ->
            val key = SongIO.onlineKey(s.id, s.trackId)
            // The id is the key's hashCode widened to Long, so the same key always gives the same
            // id.
            Song(
                key.hashCode().toLong(),
                key,
                name = s.title.ifBlank { tr("网络新歌", "Online songs") },
                artist = s.artist.ifBlank { tr("汽水音乐", "Qishui Music") },
                durationMs = s.durationMs,
                size = 0,
                relativePath = "网络歌曲",
                dateAdded = 0,
                folder = "网络歌曲",
            )
        }
        // 若本地队列为空，则以网络歌曲作为初始播放队列（不影响已有本地队列）
        if (PlayQueue.songs.isEmpty() && onlineSongs.isNotEmpty()) {
            PlayQueue.songs = onlineSongs
            PlayQueue.index = 0
        }
    }
    // This also runs when the request failed, leaving onlineSongs unchanged.
    renderPage()
}
