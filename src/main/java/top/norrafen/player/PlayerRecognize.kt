/*
 * Gets lyrics for a song from a stored result for the same audio when one exists, and otherwise
 * goes through the account check to the extraction confirmation.
 */
package top.norrafen.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.norrafen.player.billing.CloudBilling
import top.norrafen.player.lrc.LyricRecognition
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.Song

/**
 * 识别歌词：同一段音频识别过（内容哈希命中本地缓存）就直接用，不联网、不扣积分；
 * 否则确认账号后弹出费用确认，确认后由 [LyricRecognition.start] 上传识别。
 */
internal suspend fun reextractSong(activity: PlayerActivity, song: Song) {
    // localCachedResult runs off the main thread; the pair holds line lyrics first and word lyrics
    // second.
    val cached = withContext(Dispatchers.IO) { LyricRecognition.localCachedResult(activity, song) }
    if (cached != null) {
        LyricsCache.save(activity, song, cached.first, cached.second)
        // The lyrics are saved either way, but the screen changes only if the player still shows
        // this song.
        if (activity.song?.id == song.id) {
            activity.lineLrc = cached.first
            activity.wordLrc = cached.second
            activity.applyLyrics()
        }
        return
    }
    CloudBilling.ensureAccount(activity) { activity.showExtractConfirm(song) }
}
