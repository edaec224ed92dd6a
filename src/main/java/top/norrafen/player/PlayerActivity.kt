/*
 * Drives the full-screen player: it shows the current queue song, starts and binds the playback
 * service, and mirrors the service's state into the seek bar, play button, spinning disc and
 * lyrics view. The song comes from PlayQueue at creation. Once the service connects, startPlayback
 * either plays that song or resumes it, and a 100 ms main-thread ticker then feeds the position to
 * the seek bar and lyrics. Service change callbacks, queue picks and prev/next all go through
 * bindSongUi, which resets the title, cover, disc info and lyrics. Lyrics come from a local cache
 * first; missing ones can be recognized by a background job whose result arrives through a
 * listener attached in onResume and removed in onDestroy.
 */
package top.norrafen.player

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.PopupMenu
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import kotlinx.coroutines.launch
import top.norrafen.player.api.ApiException
import top.norrafen.player.api.TokenStore
import top.norrafen.player.billing.CloudBilling
import top.norrafen.player.data.CoverStore
import top.norrafen.player.data.FavoriteStore
import top.norrafen.player.databinding.ActivityPlayerBinding
import top.norrafen.player.databinding.DialogAddCoverBinding
import top.norrafen.player.lrc.LrcParser
import top.norrafen.player.lrc.LyricRecognition
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song
import top.norrafen.player.model.SongIO
import top.norrafen.player.mv.MvExport
import top.norrafen.player.ui.CoverGen
import top.norrafen.player.ui.CoverLoader
import top.norrafen.player.ui.applySystemBarInsets

class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * Null until onServiceConnected runs, and null again after an unexpected disconnect. Every use
     * goes through a safe call, so it quietly does nothing while unbound.
     */
    private var service: PlayerService? = null
    /**
     * True from a successful bindService until onDestroy. onDestroy only unbinds when it is set,
     * and updatePosition returns early while it is false.
     */
    private var bound = false
    /**
     * Bound to the main looper, so the position ticker always touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The song this screen shows. It may differ briefly from the service's current song until
     * playerListener reconciles the two.
     */
    internal var song: Song? = null
    /**
     * Raw line-timed lyrics text for the shown song. Blank means nothing is loaded yet, which both
     * refreshLyricsIfCached and exportMv test for.
     */
    internal var lineLrc: String = ""
    /**
     * Word-timed lyrics text, parsed separately. exportMv uses it only when the line text is
     * blank.
     */
    internal var wordLrc: String = ""
    /**
     * Tap handler for the status text. It is replaced on every setStatus call, so an action never
     * outlives its message.
     */
    private var statusAction: (() -> Unit)? = null

    // 选本地图片作为封面
    private var pickCoverSong: Song? = null
    /**
     * The picker callback only receives the Uri, so the target song is kept in pickCoverSong until
     * the result arrives.
     */
    private val pickCover = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val s = pickCoverSong
        // Cleared on every result, including a cancelled pick with a null Uri, so the next pick
        // starts clean.
        pickCoverSong = null
        // Applying the cover runs in the activity's lifecycle scope, so it is cancelled if the
        // screen is destroyed first.
        if (uri != null && s != null) lifecycleScope.launch { applyPickedCover(this@PlayerActivity, s, uri) }
    }

    // 播放中时旋转的唱片层
    private var discAnimator: ObjectAnimator? = null

    /**
     * Reposts itself every 100 ms once started. startPlayback removes any pending copy before
     * posting so only one loop runs, and onDestroy stops it.
     */
    private val positionTicker = object : Runnable {
        override fun run() {
            updatePosition()
            handler.postDelayed(this, 100)
        }
    }

    // Player 状态变化（如切到下一首完成）时刷新 UI、歌词与封面
    private val playerListener: () -> Unit = {
        runOnUiThread {
            // The callback is wrapped in runOnUiThread so it can safely touch views. The service's
            // current song is treated as the source of truth here.
            val cur = service?.current
            // 自动跳到了下一首 → 切换显示并自动拉取歌词
            if (cur != null && song?.id != cur.id) {
                // A different id means the service moved on by itself, so the whole screen rebinds
                // to the new song, including its lyrics.
                bindSongUi(cur)
            } else if (cur != null && song?.durationMs != cur.durationMs) {
                // 同一首补到了真实时长 → 刷新总时长显示
                song = cur
                // Same song with a changed duration, so the seek bar max and the total time are
                // redrawn from the updated song.
                seekSetup()
            }
            // 同一首：刷新封面，并补显已缓存的歌词
            if (cur != null && song?.id == cur.id) { updateCover(cur); refreshLyricsIfCached() }
            // Runs on every change, so the play button, disc spin and lyric animation follow the
            // player's state.
            refreshPlayUi()
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast assumes the binder is PlayerService.LocalBinder; any other binder would
            // throw ClassCastException.
            service = (binder as PlayerService.LocalBinder).service()
            bound = true
            service?.addOnChanged(playerListener)
            // Playback begins only here because startPlayback needs the service reference.
            startPlayback()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Android calls this when the service dies unexpectedly, not on unbindService. The
            // ticker keeps posting, but updatePosition returns early because service is null. The
            // binding stays, so `bound` stays true and onDestroy still unbinds.
            service = null
        }
    }

    // 回到前台：重新挂上识别结果监听，并刷新封面与歌词
    override fun onResume() {
        super.onResume()
        // Reattached on every resume so recognition results reach this screen.
        // onRecognitionOutcome ignores them once the activity is finishing.
        LyricRecognition.listener = { onRecognitionOutcome(it) }
        // Redraws the cover and lyrics because either may have changed while another screen was in
        // front.
        song?.let { updateCover(it); loadLyrics() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets(binding.root)

        // 封面：软圆角裁切
        binding.ivCover.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The radius is 16 dp converted to pixels, e.g. 44 px at density 2.75. The rect
                // uses the view's current size, so it follows layout changes.
                outline.setRoundRect(0, 0, view.width, view.height, 16 * view.resources.displayMetrics.density)
            }
        }
        binding.ivCover.clipToOutline = true

        // 歌词视图：可见半径 2 行，点歌词可跳转播放
        binding.lyricsView.setVisibleRadius(2)
        // The callback gives the line time in seconds, which is converted to milliseconds for the
        // player. The view is moved at once rather than waiting up to 100 ms for the next tick.
        binding.lyricsView.setOnLineClick { time ->
            service?.player?.seekTo((time * 1000f).toLong())
            binding.lyricsView.setTime(time)
        }

        // The screen has no song of its own; it takes whatever PlayQueue marks as current.
        song = PlayQueue.current()
        val s = song
        // An empty queue closes the screen before the service is started or bound.
        if (s == null) { finish(); return }

        binding.tvTitle.text = s.title
        binding.tvArtist.text = s.artist
        updateCover(s)
        updateDiscInfo(s)
        updateFavoriteUi()
        updateQishuiEntry(s)

        // 启动并绑定服务
        val intent = Intent(this, PlayerService::class.java)
        // The service is started as well as bound. With BIND_AUTO_CREATE alone, its life would end
        // when this activity unbinds.
        startService(intent)
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE)

        binding.btnBack.setOnClickListener { finish() }
        binding.tvQishui.setOnClickListener {
            // Blank when the song has no online track id, and then the tap does nothing.
            val qid = song?.let { s -> SongIO.onlineTrackId(s) }.orEmpty()
            if (qid.isNotBlank()) openQishui(qid)
        }
        binding.btnPlay.setOnClickListener { service?.toggle() }
        binding.btnNext.setOnClickListener { playNext() }
        binding.btnPrev.setOnClickListener { playPrev() }
        binding.btnRepeat.setOnClickListener { toggleRepeat() }
        binding.btnFavorite.setOnClickListener { toggleFavorite() }
        binding.btnMore.setOnClickListener { showMoreMenu() }
        binding.btnQueue.setOnClickListener { showQueueDialog() }
        binding.btnExpand.setOnClickListener { startActivity(Intent(this, LyricsActivity::class.java)) }
        binding.btnCover.setOnClickListener { song?.let { showAddCover(it) } }
        binding.tvStatus.setOnClickListener { statusAction?.invoke() }

        binding.seekBar.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: android.widget.SeekBar?, p: Int, fromUser: Boolean) {
                // Only user drags seek. Progress set by updatePosition arrives with fromUser false
                // and is ignored, which avoids a seek loop.
                if (fromUser) service?.player?.seekTo(p.toLong())
            }
            override fun onStartTrackingTouch(sb: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(sb: android.widget.SeekBar?) {}
        })

        // 加载歌词（优先本地缓存）
        loadLyrics()
    }

    private fun startPlayback() {
        val s = song ?: return
        val svc = service ?: return
        // 服务当前播放的不是这首才重新播放，否则直接续播
        if (svc.current?.id != s.id) svc.playSong(s)
        refreshPlayUi()
        updateRepeatUi()
        seekSetup()
        // Removing first keeps a single ticker even if a reconnect runs this method again.
        handler.removeCallbacks(positionTicker)
        handler.post(positionTicker)
    }

    private fun seekSetup() {
        val s = song ?: return
        // The seek bar max is an Int, so millisecond values fit up to about 24 days. A 0 duration
        // gives an empty bar until playerListener supplies the real one.
        binding.seekBar.max = s.durationMs.toInt()
        // An unknown duration shows a placeholder rather than 00:00.
        binding.tvDuration.text = if (s.durationMs > 0) fmt(s.durationMs) else "--:--"
    }

    private fun playNext() {
        val ns = PlayQueue.next()
        // At the end of the queue the index is pinned to the last song and nothing else changes,
        // so the current song keeps playing.
        if (ns == null) { PlayQueue.index = PlayQueue.songs.size - 1; return }
        switchSong(ns)
    }

    private fun playPrev() {
        val ps = PlayQueue.prev()
        // Mirrors playNext: before the first song, the index is pinned to 0.
        if (ps == null) { PlayQueue.index = 0; return }
        switchSong(ps)
    }

    private fun switchSong(s: Song) {
        // The UI is bound before playSong so that song already matches the service's new current.
        // playerListener then sees the same id and does not rebind a second time.
        bindSongUi(s)                              // 刷新 UI 并拉歌词
        service?.playSong(s)                       // 切歌
    }

    private fun bindSongUi(s: Song) {
        song = s
        binding.tvTitle.text = s.title
        binding.tvArtist.text = s.artist
        setStatus("")
        updateCover(s)
        updateDiscInfo(s); updateFavoriteUi(); updateQishuiEntry(s); seekSetup()
        // 加载歌词（优先本地缓存）
        loadLyrics()
    }

    /** 汽水音乐入口：当前始终隐藏。 */
    private fun updateQishuiEntry(s: Song) {
        // Visibility is forced to GONE whatever the song, so this entry never shows on this
        // screen.
        binding.tvQishui.visibility = View.GONE
    }

    /** 用 track_id 拉起汽水音乐播放；拉不起则退到网页分享链接。 */
    private fun openQishui(trackId: String) {
        // The app link is tried first. startActivity throws when nothing handles the Intent, and
        // that falls through to the web page.
        val deep = Intent(Intent.ACTION_VIEW, Uri.parse("luna://luna.com/playing?track_id=$trackId"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(deep)   // 装了汽水 App 直接拉起播放
            return
        } catch (_: Exception) { }
        // App 未安装 → 退到该曲目的公开分享链接，由浏览器打开
        val web = "https://music.douyin.com/qishui/share/track?track_id=$trackId&auto_play_bgm=1"
        // If no browser handles the page either, a toast is shown instead of crashing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: Exception) {
            android.widget.Toast.makeText(this, tr("没有可打开的汽水音乐或浏览器", "No app available to open Qishui or a browser"), android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    internal fun updateCover(s: Song) {
        // The cover is requested at 400 dp in pixels (1100 px at density 2.75), keyed by album id
        // and song id.
        CoverLoader.load(binding.ivCover, s.albumId, dp(400), s.id)
        // 有自定义封面时隐藏唱片标签
        binding.discLabel.visibility = if (CoverStore.exists(this, s.id)) View.GONE else View.VISIBLE
    }

    /** 刷新唱片信息区：队列序号、来源副标题与专辑名。 */
    private fun updateDiscInfo(s: Song) {
        val idx = PlayQueue.songs.indexOfFirst { it.id == s.id }
        // Queue position, one-based and zero-padded; e.g. index 4 → "05". A song not found in the
        // queue shows "01".
        binding.tvDiscNum.text = "%02d".format(if (idx >= 0) idx + 1 else 1)
        binding.tvDiscSub.text = "LOCAL"
        binding.tvOrigin.text = s.album.ifBlank { tr("本地音频", "Local audio") }
    }

    /** 唱片缓慢旋转：播放时转、暂停即停（首次播放时建好动画，之后只暂停/恢复）。 */
    private fun updateDiscRotation(playing: Boolean) {
        val a = discAnimator
        if (playing) {
            if (a == null) {
                // Created lazily on first play, with one turn per 20 s, linear and endless. Later
                // pause and resume keep the angle instead of jumping back to 0.
                discAnimator = ObjectAnimator.ofFloat(binding.discRot, View.ROTATION, 0f, 360f).apply {
                    duration = 20_000L; repeatCount = ObjectAnimator.INFINITE
                    interpolator = LinearInterpolator(); start()
                }
            } else if (a.isPaused) a.resume()
        } else if (a != null && a.isRunning) a.pause()
    }

    private fun refreshPlayUi() {
        // playWhenReady reflects the intent to play, so the button shows pause even while
        // buffering. The disc and lyrics below use isPlaying instead, which is true only while
        // audio actually advances.
        val playing = service?.player?.playWhenReady == true
        binding.btnPlay.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        // 按真实播放状态控制歌词滚动与唱片旋转
        val live = service?.player?.isPlaying == true
        binding.lyricsView.setAnimating(live)
        updateDiscRotation(live)
        updateRepeatUi()
    }

    private fun updatePosition() {
        val svc = service ?: return
        if (!bound) return
        // The position is in milliseconds, the same unit as the seek bar max set in seekSetup.
        val pos = svc.player.currentPosition
        binding.seekBar.progress = pos.toInt()
        binding.tvPosition.text = fmt(pos)
        // The lyrics view takes seconds as a float, e.g. 83,400 ms → 83.4.
        binding.lyricsView.setTime(pos / 1000f)
    }

    private fun fmt(ms: Long): String {
        // Whole seconds are truncated, e.g. 125,900 ms → 125 s → "02:05". Minutes never wrap into
        // hours, so 75 minutes shows "75:00".
        val sec = ms / 1000
        return "%02d:%02d".format(sec / 60, sec % 60)
    }

    /**
     * Truncates toward zero, e.g. 400 dp at density 2.75 → 1100 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun updateFavoriteUi() {
        val s = song ?: return
        // Both the heart icon and its tint follow the stored favorite flag; the accent color is
        // used when it is set.
        val fav = FavoriteStore.isFavorite(s.id)
        binding.btnFavorite.setImageResource(if (fav) R.drawable.ic_heart_filled else R.drawable.ic_heart)
        ImageViewCompat.setImageTintList(
            binding.btnFavorite,
            android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(this, if (fav) R.color.p_accent else R.color.p_ink2)
            )
        )
    }

    private fun toggleFavorite() {
        val s = song ?: return
        FavoriteStore.toggle(s.id)
        updateFavoriteUi()
    }

    // 重复模式：1 = 单曲循环，0 = 列表播放
    private fun toggleRepeat() {
        val svc = service ?: return
        // Only ONE and OFF are written here; any other stored value becomes ONE on the next tap.
        svc.repeatMode = if (svc.repeatMode == Player.REPEAT_MODE_ONE)
            Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
        updateRepeatUi()
    }

    private fun updateRepeatUi() {
        // A null service counts as not looping.
        val loop = service?.repeatMode == Player.REPEAT_MODE_ONE
        binding.btnRepeat.setImageResource(if (loop) R.drawable.ic_repeat_one else R.drawable.ic_repeat)
        ImageViewCompat.setImageTintList(
            binding.btnRepeat,
            android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(this, if (loop) R.color.p_accent else R.color.p_ink2)
            )
        )
    }

    private fun showAddCover(s: Song) {
        val dialog = Dialog(this)
        val dialogBinding = DialogAddCoverBinding.inflate(layoutInflater).apply {
            tvAddCoverTitle.text = tr("添加封面", "Add cover")
            btnLocalCover.text = tr("本地图片", "Local image")
            btnCloudCover.text = tr("云端生成", "Generate")
            tvAddCoverFooter.text = tr("云端生成每张 2 积分", "Cloud generation: 2 credits per image")
        }
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)

        // The song is stored before launch so the result callback knows which song the image
        // belongs to.
        dialogBinding.btnLocalCover.setOnClickListener { dialog.dismiss(); pickCoverSong = s; pickCover.launch("image/*") }
        dialogBinding.btnCloudCover.setOnClickListener {
            dialog.dismiss()
            CoverGen.show(this, s, binding.btnCover) {
                // The user may have switched songs while generation ran, so the cover is redrawn
                // only if the same song is still shown.
                if (song?.id == s.id) updateCover(s)
            }
        }
        dialog.show()
        // The width is set after show(): 88% of the screen, capped at 400 dp. E.g. 1080 px × 0.88
        // = 950 px, which stays under the 1100 px cap at density 2.75.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.88f).toInt().coerceAtMost(dp(400)), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun showMoreMenu() {
        val menu = PopupMenu(this, binding.btnMore)
        // 歌词模式：1 = 逐字，0 = 逐行
        val modeLabel = if (binding.lyricsView.mode == 1)
            tr("切换为逐行", "Switch to line-by-line") else tr("切换为逐字", "Switch to word-by-word")
        // Item ids 1–3 are matched in the click listener below, and the order argument fixes their
        // display order.
        menu.menu.add(0, 1, 0, modeLabel)
        menu.menu.add(0, 2, 1, tr("识别歌词", "Recognize lyrics"))
        menu.menu.add(0, 3, 2, tr("导出 MV", "Export MV"))
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> toggleMode()
                2 -> confirmReextract()
                3 -> exportMv()
            }
            true
        }
        menu.show()
    }

    private fun showQueueDialog() {
        val songs = PlayQueue.songs
        // An empty queue gets a toast instead of an empty list dialog.
        if (songs.isEmpty()) {
            android.widget.Toast.makeText(this, tr("播放队列为空", "Play queue is empty"), android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val items = songs.map { "${it.title} · ${it.artist}" }.toTypedArray()
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(tr("播放队列", "Play queue"))
            .setItems(items) { _, which ->
                PlayQueue.index = which
                // songs is the list captured when the dialog opened, so the pick matches the row
                // the user saw.
                switchSong(songs[which])
            }
            .setNegativeButton(tr("关闭", "Close"), null)
            .show()
    }

    private fun setStatus(text: String, action: (() -> Unit)? = null) {
        binding.tvStatus.text = text
        // Blank text hides the status line, so setStatus("") clears both the message and its
        // action.
        binding.tvStatus.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        statusAction = action
    }

    /** 本地缓存优先：有缓存直接渲染；否则按在线/识别状态显示提示。 */
    private fun loadLyrics() {
        val s = song ?: return
        val cached = LyricsCache.load(this, s)
        // The cache counts only when at least one of the line or word texts is non-blank;
        // otherwise control falls through to the prompts below.
        if (cached != null && (cached.first.isNotBlank() || cached.second.isNotBlank())) {
            lineLrc = cached.first; wordLrc = cached.second
            applyLyrics()
            return
        }
        lineLrc = ""; wordLrc = ""
        // 无缓存：本地歌由用户点"识别歌词"触发云端识别
        val isOnline = SongIO.isOnline(s)
        // A running job, whether for this song or another, is shown instead of a recognize prompt,
        // since confirmReextract refuses to start a second job.
        if (!isOnline && LyricRecognition.running) {
            // 后台识别跨页存活：重进播放页恢复识别态，按钮改为状态提示
            binding.lyricsView.clear(tr("云端识别歌词中…", "Recognizing lyrics in the cloud…"))
            val runningId = LyricRecognition.songId
            // The message depends on whether the running job belongs to the shown song or to
            // another title.
            val sameSong = runningId != null && runningId == s.id
            setStatus(
                if (sameSong) tr("正在识别歌词，请稍候…", "Recognizing lyrics, please wait…")
                else trf("正在识别《%1\$s》，完成前无法再次识别", "Recognizing \"%1\$s\"; please wait", LyricRecognition.songTitle)
            )
            return
        }
        binding.lyricsView.clear(
            if (isOnline) tr("正在获取歌词…", "Loading lyrics…")
            else tr("该歌曲暂无歌词", "No lyrics for this song")
        )
        if (!isOnline) {
            // The prompt shows the estimated cost, and tapping it goes through confirmReextract.
            val cost = recognitionCost(s.durationMs)
            val recognizeText = trf("点我识别歌词（预计 %1\$d 积分）", "Tap to recognize lyrics (about %1\$d credits)", cost)
            setStatus(recognizeText) { confirmReextract() }
        } else setStatus("")
    }

    /** 尚未显示歌词时，若缓存里已有则补显。 */
    private fun refreshLyricsIfCached() {
        // Skips when lyrics are already shown, so frequent player callbacks don't reparse the
        // cache.
        if (lineLrc.isNotBlank() || wordLrc.isNotBlank()) return
        val s = song ?: return
        val cached = LyricsCache.load(this, s) ?: return
        // A cache entry with both texts blank counts as absent.
        if (cached.first.isBlank() && cached.second.isBlank()) return
        lineLrc = cached.first; wordLrc = cached.second
        applyLyrics()
    }

    internal fun applyLyrics() {
        // Both forms are parsed and handed to the view together; toggleMode only flips the view's
        // mode.
        val line = LrcParser.parseLine(lineLrc)
        val word = LrcParser.parseWord(wordLrc)
        binding.lyricsView.setData(line, word)
        setStatus("")
    }

    private fun toggleMode() {
        val lv = binding.lyricsView
        // Flips between 1 and 0 only. showMoreMenu reads this same value to label the next choice.
        lv.mode = if (lv.mode == 1) 0 else 1
    }

    /** 费用由音频时长决定（每开始1分钟扣1积分，不足1分钟按1分钟计）。 */
    private fun recognitionCost(durationMs: Long): Int {
        // An unknown or zero duration is charged as one minute.
        if (durationMs <= 0L) return 1
        val seconds = durationMs / 1000
        // Ceiling division, e.g. 61,500 ms → 61 s → (61 + 59) / 60 = 2 credits. Exactly 120 s
        // costs 2, and 59 s costs 1.
        val minutes = ((seconds + 60 - 1) / 60).toInt()
        return minutes.coerceAtLeast(1)
    }

    private fun confirmReextract() {
        // A request while a job runs only shows a toast and redraws the lyrics state; no new job
        // starts.
        if (LyricRecognition.running) {
            android.widget.Toast.makeText(
                this,
                trf("正在识别《%1\$s》，请稍候", "Recognizing \"%1\$s\", please wait", LyricRecognition.songTitle),
                android.widget.Toast.LENGTH_SHORT
            ).show()
            loadLyrics()
            return
        }
        val s = song ?: return
        // The flow continues in reextractSong, launched in the lifecycle scope so it stops with
        // the screen.
        lifecycleScope.launch { reextractSong(this@PlayerActivity, s) }
    }

    /**
     * confirmedCost defaults to the local estimate. After a 409, the server's cost and measured
     * seconds are passed instead, and the text then labels the cost as server-measured.
     */
    internal fun showExtractConfirm(s: Song, confirmedCost: Int = recognitionCost(s.durationMs), actualSeconds: Double? = null) {
        val durText = when {
            // Server-measured seconds take precedence over the song's own duration and are shown
            // with one decimal, e.g. 183.4.
            actualSeconds != null && actualSeconds > 0 -> trf("%1$.1f 秒", "%1$.1f seconds", actualSeconds)
            s.durationMs > 0 -> fmt(s.durationMs)
            else -> tr("未知（先按 1 分钟预估）", "Unknown (estimated as 1 minute)")
        }
        val costRuleNote = if (actualSeconds != null) trf("服务端实测费用：%1\$d 积分", "Cost based on server-measured duration: %1\$d credits", confirmedCost)
        else trf("预计扣费：%1\$d 积分", "Estimated cost: %1\$d credits", confirmedCost)
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(tr("识别歌词", "Recognize lyrics"))
            .setMessage(
                trf("歌曲时长：%1\$s", "Duration: %1\$s", durText) + "\n" +
                tr("每开始 1 分钟扣 1 积分，不足 1 分钟按 1 分钟算。", "Each started minute costs 1 credit; partial minutes are rounded up.") + "\n" +
                costRuleNote + "\n" +
                trf("当前余额：%1\$d 积分", "Current balance: %1\$d credits", TokenStore.credits)
            )
            .setPositiveButton(tr("确认识别", "Confirm")) { _, _ ->
                if (TokenStore.role != "admin" && TokenStore.credits < confirmedCost) {
                    // Non-admin users short of credits are sent to top-up for the needed amount
                    // instead of starting the job. The admin role skips the balance check.
                    CloudBilling.showTopUp(this, confirmedCost)
                } else {
                    doExtract(s, confirmedCost)
                }
            }
            .setNegativeButton(tr("取消", "Cancel"), null)
            .show()
    }

    private fun doExtract(s: Song, confirmedCost: Int) {
        val size = s.size
        // 上传上限 60 MB
        if (size > 62_914_560L) {
            // The limit is 60 × 1024 × 1024 bytes. Larger files stop here with a status message
            // and are never uploaded.
            setStatus(tr("文件超过 60MB，无法上传识别", "File exceeds 60MB and cannot be uploaded"))
            return
        }
        // 识别交给应用级后台作业；结果经 onResume 挂上的监听器回调到页面
        if (!LyricRecognition.start(this, s, confirmedCost)) { loadLyrics(); return }
        // Reached only if start accepted the job. When it refuses, loadLyrics above restores the
        // current prompt.
        setStatus(tr("云端识别歌词中…", "Recognizing lyrics in the cloud…"))
    }

    /** 后台识别结果到账。成功：若仍在播该曲即时渲染，否则重新加载歌词；
     *  失败：复位入口文案后按 401/402/409 等状态码分流处理。 */
    private fun onRecognitionOutcome(outcome: LyricRecognition.Outcome) {
        // Results can arrive after the screen has started closing; the views are left alone then.
        if (isFinishing || isDestroyed) return
        // A snapshot of the shown song, compared with the result's song id because the user may
        // have switched songs during recognition.
        val shown = song
        when (outcome) {
            is LyricRecognition.Outcome.Success -> {
                android.widget.Toast.makeText(
                    this,
                    if (outcome.cost == 0)
                        trf("识别完成：已复用识别结果，未扣积分（剩余 %1\$d）", "Done: reused result, no credits used (%1\$d left)", TokenStore.credits)
                    else
                        trf("识别完成（扣 %1\$d，剩余 %2\$d 积分）", "Done (%1\$d credits used, %2\$d left)", outcome.cost, TokenStore.credits),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                if (shown != null && shown.id == outcome.songId) {
                    lineLrc = outcome.line; wordLrc = outcome.word
                    applyLyrics()           // 直接渲染，无需重读缓存
                } else loadLyrics()
            }
            is LyricRecognition.Outcome.Failure -> {
                loadLyrics()                // 复位"点我识别"入口
                // Error handling runs only for the song still on screen. For another song, the
                // failure just resets the prompt.
                if (shown != null && shown.id == outcome.songId) handleApiError(outcome.error, shown)
            }
        }
    }

    private fun handleApiError(e: ApiException, s: Song) {
        when (e.status) {
            401 -> {
                // Clears the stored token so later requests start unauthenticated, and the status
                // tap reruns the recognition flow.
                TokenStore.clear()
                android.widget.Toast.makeText(this, tr("登录已失效，请重新登录", "Session expired, please sign in again"), android.widget.Toast.LENGTH_LONG).show()
                setStatus(tr("已回到本地模式，点击可重新授权识别", "Local mode restored; tap to sign in and recognize again")) { confirmReextract() }
            }
            // Opens top-up with the larger of the server's required cost and the local estimate,
            // e.g. a server value of 0 for a 150 s song → 3.
            402 -> CloudBilling.showTopUp(this, e.requiredCost.coerceAtLeast(recognitionCost(s.durationMs)))
            409 -> {
                // Reopens the confirmation with the server's cost, passing measured seconds only
                // when they are positive. Without a cost, only a status message is shown.
                if (e.requiredCost > 0) showExtractConfirm(s, e.requiredCost, e.durationSeconds?.takeIf { it > 0.0 })
                else setStatus(e.message ?: tr("费用已变化，请重新确认", "The cost changed, please confirm again"))
            }
            else -> setStatus(trf("识别失败：%1\$s", "Recognition failed: %1\$s", e.message))
        }
    }

    private fun exportMv() {
        val s = song ?: return
        // Line lyrics are preferred; word lyrics are used only when the line text is blank.
        val lrc = if (lineLrc.isNotBlank()) lineLrc else wordLrc
        if (lrc.isBlank()) {
            android.widget.Toast.makeText(this, tr("暂无歌词，请先识别", "No lyrics yet, please recognize first"), android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        android.widget.Toast.makeText(this, tr("正在生成 MV 页面…", "Generating MV page…"), android.widget.Toast.LENGTH_SHORT).show()
        MvExport.open(this, s, lrc)
    }

    override fun onDestroy() {
        super.onDestroy()
        LyricRecognition.listener = null  // 离场即卸下识别监听
        // Stops the ticker so it no longer touches views after destroy.
        handler.removeCallbacks(positionTicker)
        // Cancelling the endless animator stops its frame updates to the disc view.
        discAnimator?.cancel(); discAnimator = null
        // Unbinds only when bound, because unbindService on a connection that is not bound throws
        // IllegalArgumentException.
        if (bound) {
            service?.removeOnChanged(playerListener)
            unbindService(connection)
            bound = false
        }
    }
}
