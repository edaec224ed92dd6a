/*
 * Runs lyric recognition for one song at a time on a coroutine and reports the result to a
 * listener. The start method reads the song's audio and hashes it with SHA-256. It then checks a
 * per-user cache keyed by that hash and calls the recognition API only on a miss; on either path
 * it saves the lines into the per-song cache. The running, songId and songTitle fields are set
 * before launch and cleared on the main dispatcher before the listener fires. localCachedResult
 * computes the same hash with a streaming digest, so it can answer from the content cache without
 * loading the whole file or calling the API.
 */
package top.norrafen.player.lrc

import android.content.Context
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.api.ApiException
import top.norrafen.player.api.TokenStore
import top.norrafen.player.model.Song
import top.norrafen.player.model.SongIO

/**
 * 歌词识别管线:只保证两件事 —
 *  1. 最多同时只跑一首;
 *  2. 识别成功的结果写回全局 LyricsCache 与按内容哈希的 LrcContentCache。
 *
 * 不负责 UI: 结果通过 [listener] 通知。[start] 已在跑时直接拒绝返回 false, 不排队。
 */
object LyricRecognition {
    /**
     * Every outcome carries the id it was started for, because the object's own songId is already
     * cleared by the time the listener sees it.
     */
    sealed class Outcome {
        abstract val songId: Long

        data class Success(
            override val songId: Long,
            val cost: Int,
            val line: String,
            val word: String,
        ) : Outcome()

        data class Failure(override val songId: Long, val error: ApiException) : Outcome()
    }

    /** 完成回调, 参数为本次识别的 [Outcome]。始终在主线程触发。 */
    var listener: ((Outcome) -> Unit)? = null

    /**
     * Set true before the coroutine launches and reset only after the outcome is built, so any
     * start call in between returns false.
     */
    @Volatile var running: Boolean = false
        private set
    var songId: Long? = null
        private set
    var songTitle: String = ""
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * 起跑一首。已有任务在跑时拒绝(返回 false), 不排队 — 见类注释。
     * confirmedCost 是调用方已确认的报价, 随识别请求一起提交。
     */
    fun start(context: Context, song: Song, confirmedCost: Int): Boolean {
        if (running) return false  // 只存一首, 拒绝新进
        val app = context.applicationContext
        running = true
        songId = song.id
        songTitle = song.title
        scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                try {
                    val bytes = SongIO.open(app, song)?.use { it.readBytes() }
                        ?: throw ApiException(0, "读取音频失败")
                    val hash = sha256Hex(bytes)
                    val cached = LrcContentCache.load(app, TokenStore.userId, hash)
                    if (cached != null) {
                        // 内容哈希命中本地缓存: 直接取回, cost 记 0
                        LyricsCache.save(app, song, cached.first, cached.second)
                        Outcome.Success(song.id, 0, cached.first, cached.second)
                    } else {
                        val fileName = song.title + guessExt(song.uri)
                        val result = Api.extract(fileName, bytes, guessMime(song.uri), confirmedCost)
                        val (line, word) = LrcParser.normalize(result.line, result.word)
                        // 同时写按歌曲和按内容哈希的两份缓存
                        LyricsCache.save(app, song, line, word)
                        LrcContentCache.save(app, TokenStore.userId, hash, line, word)
                        Outcome.Success(song.id, result.cost, line, word)
                    }
                } catch (e: ApiException) {
                    Outcome.Failure(song.id, e)
                } catch (e: Exception) {
                    // Any other exception is wrapped with code 0, using its message or a fixed
                    // fallback text.
                    Outcome.Failure(song.id, ApiException(0, e.message ?: "Upload/recognition failed"))
                }
            }
            // 跑完清状态、然后通知
            songId = null
            songTitle = ""
            running = false
            // State is cleared before the listener runs, so the listener can start another song at
            // once.
            listener?.invoke(outcome)
        }
        return true
    }

    /**
     * 仅查本地按内容哈希的歌词缓存(不联网、不扣币), 命中直接返回。
     * 音频打不开或出错时返回 null。
     */
    fun localCachedResult(context: Context, song: Song): Pair<String, String>? = runCatching {
        val app = context.applicationContext
        // The streaming digest gives the same hex as the byte-array version, so this key matches
        // what start stored; the return null exits the whole function, and any thrown exception
        // also becomes null through getOrNull.
        val hash = SongIO.open(app, song)?.use { sha256Hex(it) } ?: return null
        LrcContentCache.load(app, TokenStore.userId, hash)
    }.getOrNull()

    /**
     * Each digest byte becomes two lowercase hex digits, giving a 64-character key.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** 流式算 SHA-256(不一次性读进堆), 与 bytes 版结果一致。 */
    private fun sha256Hex(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    internal fun guessExt(uri: String): String {
        val dot = uri.lastIndexOf('.')
        // The tail from the last dot is used only if that dot is within the last five characters:
        // "x/a.flac" (length 8, dot at 3, 3 > 2) gives ".flac", while "x.y/song" (dot at 1, not >
        // 2) falls back to ".mp3".
        return if (dot >= 0 && dot > uri.length - 6) uri.substring(dot) else ".mp3"
    }

    /**
     * Matching ignores case, so ".MP3" maps to audio/mpeg; any extension not listed here also
     * gives audio/mpeg.
     */
    internal fun guessMime(uri: String): String = when (guessExt(uri).lowercase()) {
        ".mp3" -> "audio/mpeg"
        ".m4a" -> "audio/mp4"
        ".wav" -> "audio/wav"
        ".ogg", ".opus" -> "audio/ogg"
        ".flac" -> "audio/flac"
        ".aac" -> "audio/aac"
        ".wma" -> "audio/x-ms-wma"
        else -> "audio/mpeg"
    }
}
