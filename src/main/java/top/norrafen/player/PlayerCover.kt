/*
 * Saves an image the user picked as a song's cover. Reading and writing run on the IO dispatcher,
 * and the result then chooses between a failure toast and refreshing the cached bitmap and the
 * open player.
 */
package top.norrafen.player

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.norrafen.player.data.CoverStore
import top.norrafen.player.model.Song
import top.norrafen.player.ui.CoverLoader

/** 把用户选的本地图片存为该歌的封面；读不到图片时提示并保持原样。 */
internal suspend fun applyPickedCover(activity: PlayerActivity, song: Song, uri: Uri) {
    val saved = withContext(Dispatchers.IO) {
        // A null stream, a read exception or empty bytes all end as saved == false, because
        // CoverStore.save refuses an empty array.
        val bytes = runCatching { activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        bytes != null && CoverStore.save(activity, song, bytes)
    }
    if (!saved) {
        Toast.makeText(activity, tr("读取图片失败", "Failed to read image"), Toast.LENGTH_SHORT).show()
        return
    }
    // 丢掉旧的缓存位图，列表和通知下次加载时取新封面
    CoverLoader.invalidate(song.id)
    if (activity.song?.id == song.id) activity.updateCover(song)
    Toast.makeText(activity, tr("封面已更新", "Cover updated"), Toast.LENGTH_SHORT).show()
}
