/*
 * Builds an HTML page from a bundled editor asset, writes it to the cache and opens it in a
 * browser. The page carries a script that fills in the song's lyrics, title and artist, and its
 * audio when the file is small enough. open runs buildPage on a background thread and returns to
 * the UI thread only to start an activity or show a toast. The script polls until the editor's
 * elements and API exist before filling them.
 */
package top.norrafen.player.mv

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.util.Base64
import java.util.Locale

import org.json.JSONObject

import top.norrafen.player.tr
import top.norrafen.player.trf
import top.norrafen.player.model.Song
import top.norrafen.player.model.SongIO

/**
 * 把当前歌词 + 音频 拼成一页自带的 Jizura MV 编辑器，用浏览器打开。
 *
 * 歌词、标题、歌手与音频以内联脚本方式预填。
 */
object MvExport {

    /**
     * Checked against song.size before any bytes are read, so larger songs are never opened.
     */
    private const val MAX_EMBED_AUDIO = 30 * 1024 * 1024  // 超出则不内联音频，提示用户在页面里自行载入

    // 扩展名 → MIME
    private val AUDIO_MIME = mapOf(
        ".mp3" to "audio/mpeg", ".wav" to "audio/wav", ".m4a" to "audio/mp4",
        ".aac" to "audio/aac", ".flac" to "audio/flac", ".ogg" to "audio/ogg",
        ".opus" to "audio/ogg", ".wma" to "audio/x-ms-wma",
    )

    /** 秒 → LRC 时间戳标签，如 81.5 → "[01:21.50]" */
    private fun stamp(sec: Float): String {
        val m = (sec / 60).toInt()
        return String.format(Locale.ROOT, "[%02d:%05.2f]", m, sec - m * 60)
    }

    fun open(activity: Activity, song: Song, lyrics: String) {
        // Reading the asset and the whole audio file and base64-encoding it happen off the UI
        // thread. Any exception there is reported by the toast below.
        Thread {
            try {
                val html = buildPage(activity, song, lyrics)
                val dir = File(activity.cacheDir, "mv").apply { mkdirs() }
                // Named by song id, so reopening the same song overwrites its earlier page.
                val f = File(dir, "jizura_${song.id}.html").apply { writeText(html) }
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", f)
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.runOnUiThread {
                    // Chrome is tried first. If starting it throws, the package is cleared and a
                    // chooser is offered, and a toast appears only if that fails too.
                    try { view.setPackage("com.android.chrome"); activity.startActivity(view) }
                    catch (e: Exception) {
                        try { view.setPackage(null); activity.startActivity(Intent.createChooser(view, tr("用浏览器打开 MV 编辑器", "Open MV editor in browser"))) }
                        catch (e2: Exception) { Toast.makeText(activity, tr("未找到可用浏览器", "No browser available"), Toast.LENGTH_LONG).show() }
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, trf("生成 MV 页面失败：%1${'$'}s", "Failed to generate MV page: %1${'$'}s", e.message), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun buildPage(activity: Activity, song: Song, rawLyrics: String): String {
        val html = activity.assets.open("jizura/index.html").bufferedReader().use { it.readText() }
        // 歌词末尾补一行间奏时间戳，标出曲目结尾
        var lyrics = rawLyrics
        val hasMain = lyrics.isNotBlank()
        val dur = song.durationMs / 1000f
        // For a 200000 ms song, dur is 200 and stamp(199.7) gives [03:19.70]. Blank lyrics or
        // songs of 5 s or less get no closing line.
        if (hasMain && dur > 5f) {
            val tStamp = stamp(dur - 0.3f)
            lyrics = lyrics + "\n" + tStamp + "[间奏 0.3]"
        }

        val title = song.title
        val artist = song.artist
        var audioDataUri = ""
        var audioName = title
        var audioMime = "audio/mpeg"
        var audioNote = ""

        if (song.size > MAX_EMBED_AUDIO) {
            audioNote = tr("音频超过 30MB，未自动载入；请点页面里的「载入音乐」选择该文件", "Audio exceeds 30MB and was not loaded; tap “Load music” on the page to choose the file")
        } else {
            // A null stream, as online songs return, leaves audioDataUri and audioNote empty, so
            // the script gets no audio part at all.
            SongIO.open(activity, song)?.use { input ->
                val bytes = input.readBytes()
                val ext = AUDIO_MIME.keys.firstOrNull { song.uri.endsWith(it, ignoreCase = true) } ?: ".mp3"
                audioMime = AUDIO_MIME[ext] ?: "audio/mpeg"
                audioDataUri = "data:$audioMime;base64," + Base64.getEncoder().encodeToString(bytes)
                audioName = title + ext
            }
        }

        // 注入脚本：先填歌词/标题/歌手；音频用 fetch(dataURI) 转成 File 再走编辑器自己的 loadAudioFile 流程
        val js = buildString {
            append("<script>window.addEventListener('load',function(){")
            append("(function f(){var t=document.getElementById('lyrics');")
            // Retries every 150 ms until the lyrics element exists. Title and artist are set only
            // if their elements are present.
            append("if(!t){return setTimeout(f,150);}")
            append("t.value=").append(JSONObject.quote(lyrics)).append(";")
            // A bubbling input event lets the editor's own listeners react as if the text had been
            // typed.
            append("t.dispatchEvent(new Event('input',{bubbles:true}));")
            append("var a=document.getElementById('songTitle');if(a){a.value=").append(JSONObject.quote(title)).append(";a.dispatchEvent(new Event('input',{bubbles:true}));}")
            append("var b=document.getElementById('songArtist');if(b){b.value=").append(JSONObject.quote(artist)).append(";b.dispatchEvent(new Event('input',{bubbles:true}));}")
            append("})();")
            if (audioDataUri.isNotEmpty()) {
                // Polls every 200 ms for J.uiApi.loadAudioFile, then turns the data URI into a
                // File and passes it to the editor.
                append("(function g(){if(!window.J||!J.uiApi||!J.uiApi.loadAudioFile){return setTimeout(g,200);}")
                append("(async function(){try{var r=await fetch(").append(JSONObject.quote(audioDataUri)).append(");")
                append("var bl=await r.blob();")
                append("var fl=new File([bl],").append(JSONObject.quote(audioName)).append(",{type:").append(JSONObject.quote(audioMime)).append("});")
                append("await J.uiApi.loadAudioFile(fl,true);}")
                append("catch(e){if(J.uiApi&&J.uiApi.toast){J.uiApi.toast('音乐自动载入失败：'+e.message);}else{console.warn(e);}}})();})();")
            } else if (audioNote.isNotEmpty()) {
                append("(function g(){if(!window.J||!J.uiApi){return setTimeout(g,200);}")
                append("J.uiApi.toast(").append(JSONObject.quote(audioNote)).append(");})();")
            }
            append("});</script>")
        }

        // 插到 </body> 前
        val idx = html.lastIndexOf("</body>")
        // The script goes before the last </body>, or is appended at the end if that tag is
        // missing or sits at index 0.
        return if (idx > 0) html.substring(0, idx) + js + html.substring(idx) else html + js
    }

}
