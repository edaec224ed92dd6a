/*
 * Shows one song's metadata as label and value rows. onCreate reads a song id from the intent and
 * looks it up in the SongCache list, closing the page if nothing matches. render then fills the
 * title, artist, cover and basic rows from the Song fields. For local files a background thread
 * reads format, bitrate, sample rate and bit depth with MediaMetadataRetriever and posts them,
 * followed by the location row, back to the UI thread. Online and SMB songs show their raw URI as
 * the location instead.
 */
package top.norrafen.player

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import top.norrafen.player.data.SongCache
import top.norrafen.player.databinding.ActivitySongInfoBinding
import top.norrafen.player.databinding.ItemSongInfoRowBinding
import top.norrafen.player.model.Song
import top.norrafen.player.model.SongIO
import top.norrafen.player.ui.CoverLoader
import top.norrafen.player.ui.applySystemBarInsets

/** 歌曲信息页：展示元数据 */
class SongInfoActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ID = "song_id"
    }

    private lateinit var binding: ActivitySongInfoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySongInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applySystemBarInsets()

        binding.btnBack.setOnClickListener { finish() }
        binding.tvPageTitle.text = tr("歌曲信息", "Song info")

        // Long.MIN_VALUE is the value used when the extra is missing; if no cached song has that
        // id the page closes.
        val id = intent.getLongExtra(EXTRA_ID, Long.MIN_VALUE)
        val song = SongCache.load(this).firstOrNull { it.id == id }
        if (song == null) {
            finish()
            return
        }
        render(song)
    }

    private fun render(song: Song) {
        binding.tvTitle.text = song.title
        binding.tvArtist.text = song.artist

        // The 160 dp cover size is converted to pixels before loading.
        CoverLoader.load(binding.ivCover, song.albumId, dp(160), song.id)

        addRow(tr("艺术家", "Artist"), song.artist)
        addRow(tr("专辑", "Album"), song.album.ifBlank { "—" })
        addRow(tr("时长", "Duration"), fmtDuration(song.durationMs))
        addRow(tr("文件大小", "File size"), fmtSize(song.size))
        addRow(tr("文件夹", "Folder"), folderLabel(song))
        // 格式/比特率/采样率走 MediaMetadataRetriever，放后台线程读防卡主线程
        // 在线/SMB 歌曲不读文件：直接显示原链接
        if (SongIO.isOnline(song) || SongIO.isSmb(song)) {
            addRow(tr("文件位置", "Location"), song.uri)
        } else {
            Thread {
                // Any exception while reading gives an empty list, so only the location row is
                // added.
                val extra = runCatching { readTechnical(song) }.getOrDefault(emptyList())
                runOnUiThread {
                    // The page may have been closed while the thread ran, so rows are not added to
                    // a finishing or destroyed activity.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    for ((label, value) in extra) addRow(label, value)
                    // Location is added after the technical rows, so it is the last row in both
                    // branches.
                    addRow(tr("文件位置", "Location"), locationLabel(song))
                }
            }.start()
        }
    }

    /** 文件位置：优先取文档 ID，取不到则用原 URI，解码后显示 */
    private fun locationLabel(song: Song): String {
        val uri = Uri.parse(song.uri)
        // getDocumentId throws for URIs that are not document URIs; that becomes null and the
        // whole URI string is used instead.
        val docId = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()
        val raw = docId?.takeIf { it.isNotBlank() } ?: song.uri
        // Decoding turns percent escapes into readable text, for example "%20" into a space.
        return Uri.decode(raw)
    }

    /** 读格式/比特率/采样率/位深（MediaMetadataRetriever，耗时操作，勿在主线程调用） */
    private fun readTechnical(song: Song): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val mmr = MediaMetadataRetriever()
        try {
            // Failures here propagate to the caller's runCatching, and the finally block still
            // releases the retriever.
            mmr.setDataSource(this, Uri.parse(song.uri))
            val format = formatLabel(song, mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE))
            format?.let { out += tr("格式", "Format") to it }
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                ?.toLongOrNull()?.takeIf { it > 0 }?.let {
                    // The bitrate is in bits per second and integer division truncates it, for
                    // example 320000 becomes "320 kbps".
                    out += tr("比特率", "Bitrate") to "${it / 1000} kbps"
                }
            // The sample rate and bits-per-sample keys exist only from API level S.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)
                    ?.toLongOrNull()?.takeIf { it > 0 }?.let {
                        // 44100 becomes "44.1 kHz"; Locale.US keeps the dot as the decimal
                        // separator.
                        val khz = String.format(Locale.US, "%.1f", it / 1000.0)
                        out += tr("采样率", "Sample rate") to "$khz kHz"
                    }
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITS_PER_SAMPLE)
                    ?.toLongOrNull()?.takeIf { it > 0 }?.let {
                        out += tr("位深", "Bit depth") to "$it bit"
                    }
            }
        } finally {
            runCatching { mmr.release() }
        }
        return out
    }

    /** 音频格式：优先按文件扩展名，未知扩展名才回退 MIME 类型 */
    private fun formatLabel(song: Song, mime: String?): String? {
        // Drops any fragment and query, keeps the last path segment and takes the text after its
        // last dot, or "" when there is no dot, for example ".../Song.FLAC?x=1" gives "flac".
        val ext = song.uri.substringBefore('#').substringBefore('?').substringAfterLast('/')
            .substringAfterLast('.', "").lowercase()
        val fromExt = mapOf("mp3" to "MP3", "flac" to "FLAC", "m4a" to "M4A", "aac" to "AAC",
            "wav" to "WAV", "ogg" to "OGG", "opus" to "OPUS", "wma" to "WMA",
            "ape" to "APE", "mp4" to "MP4", "3gp" to "3GP")[ext]
        if (fromExt != null) return fromExt
        val s = mime?.lowercase() ?: return null
        // An unknown MIME type falls back to its upper-cased subtype, for example "audio/x-aiff"
        // gives "X-AIFF".
        return when (s) {
            "audio/mpeg", "audio/mp3" -> "MP3"
            "audio/flac", "audio/x-flac" -> "FLAC"
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> "M4A"
            "audio/aac", "audio/aac-adts" -> "AAC"
            "audio/wav", "audio/wave", "audio/x-wav" -> "WAV"
            "audio/ogg", "application/ogg" -> "OGG"
            "audio/opus" -> "OPUS"
            "audio/x-ms-wma", "audio/wma" -> "WMA"
            else -> s.substringAfter('/').takeIf { it.isNotBlank() }?.uppercase()
        }
    }

    private fun addRow(label: String, value: String) {
        // The row is inflated against infoRows for its layout params but not attached, so addView
        // attaches it once.
        val row = ItemSongInfoRowBinding.inflate(layoutInflater, binding.infoRows, false)
        row.tvLabel.text = label
        row.tvValue.text = value
        binding.infoRows.addView(row.root)
    }

    /** 文件夹：来源目录；在线歌曲无本地目录 */
    private fun folderLabel(song: Song): String {
        if (SongIO.isOnline(song)) return tr("网络歌曲", "Online songs")
        return song.folder.ifBlank { tr("未知目录", "Unknown folder") }
    }

    private fun fmtDuration(ms: Long): String {
        if (ms <= 0L) return "—"
        // Seconds are truncated and minutes are not split into hours, so 3725500 ms gives "62:05".
        val total = ms / 1000
        return String.format("%02d:%02d", total / 60, total % 60)
    }

    private fun fmtSize(bytes: Long): String = when {
        bytes <= 0L -> "—"
        // Binary units are used, so 1572864 bytes gives "1.5 MB"; anything under 1 MB shows whole
        // KB, so 500 bytes gives "0 KB".
        bytes >= 1_073_741_824L -> String.format(Locale.US, "%.2f GB", bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
        else -> String.format(Locale.US, "%d KB", bytes / 1024)
    }

    /**
     * The result is truncated to a whole pixel count.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
