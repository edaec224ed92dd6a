/*
 * Shows the lyrics and playback controls for the song that `PlayQueue` reports as current, and
 * drives a `PlayerService` through a local binding. `onCreate` fills the views with `bindSong`,
 * then starts and binds the service. Once connected, a change listener keeps the shown song and
 * play state in step with the service, and a 100 ms ticker copies the playback position into the
 * seek bar, the time label and the lyrics view. A popup menu offers cover generation, a line/word
 * lyric mode switch, and a lyrics editor that writes both lyric texts back through `LyricsCache`
 * and redraws the view.
 */
package top.norrafen.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.media3.common.Player

import com.google.android.material.tabs.TabLayout

import top.norrafen.player.data.CoverStore
import top.norrafen.player.data.FavoriteStore
import top.norrafen.player.databinding.ActivityLyricsBinding
import top.norrafen.player.lrc.LrcParser
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song
import top.norrafen.player.ui.CoverGen
import top.norrafen.player.ui.CoverLoader
import top.norrafen.player.ui.applySystemBarInsets

class LyricsActivity : AppCompatActivity() {

    /**
     * Inflated in `onCreate` before any listener or callback can touch it.
     */
    private lateinit var b: ActivityLyricsBinding
    /**
     * Main-looper handler, so each `ticker` run updates views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null until `onServiceConnected` and again after `onServiceDisconnected`, so callers reach it
     * with `?.`.
     */
    private var service: PlayerService? = null
    /**
     * Set from `bindService`'s result and again on connection; `onDestroy` only unbinds when this
     * is true.
     */
    private var bound = false
    /**
     * Song whose data is on screen; can lag behind the service's current song until
     * `playerListener` catches up.
     */
    private var song: Song? = null

    /**
     * Reposts itself every 100 ms until `onDestroy` removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updatePosition()
            handler.postDelayed(this, 100L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLyricsBinding.inflate(layoutInflater)
        setContentView(b.root)
        // 整个页面(含顶部返回区)留出状态栏/手势区
        applySystemBarInsets(b.root)

        song = PlayQueue.current()
        // Finishing before the bind leaves `bound` false, so `onDestroy` skips unbinding.
        if (song == null) { finish(); return }
        bindSong(song!!)

        val intent = Intent(this, PlayerService::class.java)
        // Starting the service as well as binding it lets playback outlive this activity's unbind.
        startService(intent)
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE)

        b.btnBack.setOnClickListener { finish() }
        b.btnPlay.setOnClickListener { service?.toggle() }
        b.btnPrev.setOnClickListener { playPrev() }
        b.btnNext.setOnClickListener { playNext() }
        b.btnRepeat.setOnClickListener { toggleRepeat() }
        b.btnFavorite.setOnClickListener { toggleFavorite() }
        b.btnMore.setOnClickListener { showMoreMenu() }
        b.lyricsView.setOnLineClick { t ->
            service?.player?.seekTo((t * 1000f).toLong())
            // Moves the highlight at once instead of waiting up to 100 ms for the next tick.
            b.lyricsView.setTime(t)
        }
        b.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                // Progress is in ms because `max` is the duration in ms. Only user drags seek; the
                // ticker's own progress writes would otherwise feed back into `seekTo`.
                if (fromUser) service?.player?.seekTo(p.toLong())
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
    }

    /**
     * Redraws every song-specific view. It runs on create, on a song switch, on a service song
     * change, after cover generation and after saving lyrics.
     */
    private fun bindSong(s: Song) {
        b.tvTitle.text = s.title
        b.tvArtist.text = s.artist
        b.seekBar.max = s.durationMs.toInt()
        b.tvDuration.text = fmt(s.durationMs)

        // 有封面就显示小图，没有就隐藏
        if (CoverStore.exists(this, s.id)) {
            b.cvCover.visibility = View.VISIBLE
            CoverLoader.load(b.ivCover, s.albumId, 120, s.id)
        } else {
            b.cvCover.visibility = View.GONE
        }

        val cached = LyricsCache.load(this, s)
        // The cached pair holds line-timed text first and word-timed text second. Either one being
        // non-blank is enough, and each is parsed on its own.
        if (cached != null && (cached.first.isNotBlank() || cached.second.isNotBlank())) {
            b.lyricsView.setData(LrcParser.parseLine(cached.first), LrcParser.parseWord(cached.second))
        } else {
            b.lyricsView.clear(tr("暂无歌词，回到播放页识别", "No lyrics; go back to the player to recognize"))
        }
        updateFavoriteUi()
    }

    private fun playNext() {
        val next = PlayQueue.next()
        // With no next song nothing plays, and the queue index is pinned to the last position.
        if (next == null) { PlayQueue.index = PlayQueue.songs.size - 1; return }
        switchSong(next)
    }
    private fun playPrev() {
        val prev = PlayQueue.prev()
        // With no previous song nothing plays, and the index is pinned to 0.
        if (prev != null) switchSong(prev) else PlayQueue.index = 0
    }
    private fun switchSong(s: Song) {
        song = s
        // The UI updates before the service switches, so when the listener fires later the ids
        // already match and only the play state refreshes.
        bindSong(s)
        service?.playSong(s)
    }

    private val playerListener: () -> Unit = {
        runOnUiThread {
            val cur = service?.current
            // Rebinding only on an id change avoids reloading the cover and lyrics on every
            // play/pause event.
            if (cur != null && song?.id != cur.id) { song = cur; bindSong(cur) }
            updatePlayUi()
        }
    }

    private fun updatePlayUi() {
        // A missing service counts as not playing.
        val playing = service?.player?.isPlaying == true
        b.btnPlay.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        b.lyricsView.setAnimating(playing)
        updateRepeatUi()
    }

    private fun updatePosition() {
        val svc = service ?: return
        // After an unexpected disconnect `service` is null, so the ticker keeps running but
        // changes nothing.
        if (!bound) return
        val pos = svc.player.currentPosition
        b.seekBar.progress = pos.toInt()
        b.tvPosition.text = fmt(pos)
        // Position in ms becomes seconds for the lyrics view, e.g. 83500 ms gives 83.5.
        b.lyricsView.setTime(pos / 1000f)
    }

    private fun fmt(ms: Long): String {
        val s = ms / 1000
        // Integer division drops the fraction, so 83500 ms gives "01:23". Minutes are not capped,
        // so 3725000 ms gives "62:05".
        return "%02d:%02d".format(s / 60, s % 60)
    }

    // 歌词模式：逐字 ↔ 逐行
    private fun toggleMode() {
        // Any mode other than 1 becomes 1. Judging by the menu labels, 1 is word-by-word.
        b.lyricsView.mode = if (b.lyricsView.mode == 1) {
            0
        } else 1
    }

    private fun showMoreMenu() {
        val pm = PopupMenu(this, b.btnMore)
        pm.menu.add(0, 1, 0, tr("生成封面", "Generate cover"))
        pm.menu.add(0, 2, 1, if (b.lyricsView.mode == 1) "切换为逐行" else "切换为逐字")
        pm.menu.add(0, 3, 2, tr("编辑歌词", "Edit lyrics"))
        pm.setOnMenuItemClickListener { mi ->
            when (mi.itemId) {
                // Returns false when no song is shown, leaving that click unhandled.
                1 -> { val s = song ?: return@setOnMenuItemClickListener false
                    // The callback rebinds only if the same song is still shown, since the user
                    // may have switched songs while the cover was being made.
                    CoverGen.show(this, s) { if (song?.id == s.id) bindSong(s) } }
                2 -> toggleMode()
                3 -> editLyrics()
            }
            true
        }
        pm.show()
    }

    // 收藏
    private fun updateFavoriteUi() {
        val s = song ?: return
        val fav = FavoriteStore.isFavorite(s.id)
        b.btnFavorite.setImageResource(if (fav) R.drawable.ic_heart_filled else R.drawable.ic_heart)
        // The tint follows the favorite state along with the icon.
        ImageViewCompat.setImageTintList(b.btnFavorite, ColorStateList.valueOf(
            ContextCompat.getColor(this, if (fav) R.color.p_mark else R.color.p_ink3)))
    }
    private fun toggleFavorite() {
        val s = song ?: return
        FavoriteStore.toggle(s.id)
        updateFavoriteUi()
    }

    // 循环
    private fun toggleRepeat() {
        // Before the binding connects this button does nothing.
        val svc = service ?: return
        // Any mode other than ONE becomes ONE, and ONE becomes OFF.
        svc.repeatMode = if (svc.repeatMode == Player.REPEAT_MODE_ONE)
            Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
        updateRepeatUi()
    }
    private fun updateRepeatUi() {
        // A missing service shows the plain repeat icon in the muted color.
        val one = service?.repeatMode == Player.REPEAT_MODE_ONE
        b.btnRepeat.setImageResource(if (one) R.drawable.ic_repeat_one else R.drawable.ic_repeat)
        ImageViewCompat.setImageTintList(b.btnRepeat, ColorStateList.valueOf(
            ContextCompat.getColor(this, if (one) R.color.p_accent else R.color.p_ink3)))
    }

    // 编辑歌词（逐行/逐字两个 Tab 分别编辑，保存时一起写入）
    private fun editLyrics() {
        val s = song ?: return
        val saved = LyricsCache.load(this, s)
        var line = saved?.first ?: ""
        var word = saved?.second ?: ""
        // Nothing to edit if both texts are blank. The editor opens only for songs that already
        // have some lyrics.
        if (line.isBlank() && word.isBlank()) {
            Toast.makeText(this, tr("该歌曲暂无歌词，请先在播放页识别", "No lyrics for this song; recognize them on the player page first"), Toast.LENGTH_SHORT).show()
            return
        }
        // Tracks which text the single `EditText` currently holds: 0 for line (first tab), 1 for
        // word.
        var mode = 0
        val input = EditText(this).apply {
            setText(line)
            textSize = 12f; typeface = Typeface.MONOSPACE; gravity = Gravity.TOP or Gravity.START
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setPadding(40, 16, 40, 16); minLines = 3
            setTextColor(ContextCompat.getColor(this@LyricsActivity, R.color.p_ink))
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false; isScrollContainer = false
        }
        val tabs = TabLayout(this).apply {
            addTab(newTab().setText(tr("逐行", "Line"))); addTab(newTab().setText(tr("逐字", "Word")))
            tabMode = TabLayout.MODE_FIXED; tabGravity = TabLayout.GRAVITY_FILL
            setSelectedTabIndicatorColor(ContextCompat.getColor(this@LyricsActivity, R.color.p_accent))
            setTabTextColors(ContextCompat.getColor(this@LyricsActivity, R.color.p_ink3), ContextCompat.getColor(this@LyricsActivity, R.color.p_ink))
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // `mode` still names the tab being left, so the typed text is stored there
                    // first. Example: on Line, tapping Word saves the box into `line`, sets `mode`
                    // to 1 and loads `word`.
                    if (mode == 0) line = input.text.toString() else word = input.text.toString()
                    mode = tab.position; input.setText(if (mode == 0) line else word)
                }
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
        // The `EditText` has its own scrolling turned off, so this `ScrollView` scrolls long
        // lyrics.
        val scroll = ScrollView(this).apply { isFillViewport = false; addView(input, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(tabs); addView(scroll) }
        AlertDialog.Builder(this)
            .setTitle(tr("编辑歌词", "Edit lyrics")).setView(root)
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("保存", "Save")) { _, _ ->
                if (mode == 0) line = input.text.toString() else word = input.text.toString()
                // Both texts are written together, including the tab that was never opened, which
                // keeps its loaded value.
                LyricsCache.save(this, s, line, word)
                // Rebinding re-parses the saved text so the lyrics view shows the edit right away.
                bindSong(s)
                Toast.makeText(this, tr("歌词已保存", "Lyrics saved"), Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
            // The binder is assumed to be the service's `LocalBinder`, so the service is reachable
            // in-process.
            service = (binder as PlayerService.LocalBinder).service(); bound = true
            service?.addOnChanged(playerListener); updatePlayUi(); updateRepeatUi()
            // Removing the ticker before posting it keeps a reconnect from starting a second 100
            // ms chain.
            handler.removeCallbacks(ticker); handler.post(ticker)
        }
        // `bound` stays true here, so `onDestroy` still unregisters and unbinds.
        override fun onServiceDisconnected(name: ComponentName) { service = null }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the self-reposting ticker so it no longer runs against views of a destroyed
        // activity.
        handler.removeCallbacks(ticker)
        // Unregister and unbind only while bound, also after an unexpected disconnect, which keeps
        // the binding; clearing `bound` means a second unbind is never attempted.
        if (bound) { service?.removeOnChanged(playerListener); unbindService(connection); bound = false }
    }
}
