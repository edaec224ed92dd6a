/*
 * Shows one saved playlist as a list of songs and lets the user play it, queue a song next, toggle
 * a favorite or remove a song. The playlist id comes from the launching intent, and refreshSongs
 * resolves its song ids against SongCache into the songs list that every play action indexes into.
 * Playback goes through a bound PlayerService, and a listener plus a 500 ms ticker keep the mini
 * player and the highlighted row in step with it. Queue order lives in the shared PlayQueue, which
 * playSong, playNextFromMini, openPlayer and playNextInQueue rewrite before or alongside telling
 * the service to play.
 */
package top.norrafen.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.PopupMenu
import android.widget.Toast
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import top.norrafen.player.data.FavoriteStore
import top.norrafen.player.data.PlaylistStore
import top.norrafen.player.data.SongCache
import top.norrafen.player.databinding.ActivityPlaylistDetailBinding
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song
import top.norrafen.player.ui.CoverLoader
import top.norrafen.player.ui.SongAdapter
import top.norrafen.player.ui.applySystemBarInsets

// 自定义歌单详情页：展示歌单内的歌曲，支持播放全部/单曲播放/移除歌曲
class PlaylistDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent key for the Long playlist id; a missing extra reads as -1, which makes onCreate
         * finish at once.
         */
        const val EXTRA_ID = "playlist_id"
    }

    private lateinit var binding: ActivityPlaylistDetailBinding
    private lateinit var adapter: SongAdapter

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so every use goes
     * through a null check.
     */
    private var service: PlayerService? = null
    private var bound = false
    private var playlistId = -1L
    /**
     * Resolved songs in playlist order; playSong looks up positions here, so it must be refreshed
     * before indexing.
     */
    private var songs: List<Song> = emptyList()

    private val miniHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 500 ms on the main looper; onResume starts it and onPause and onDestroy
     * remove it, so it runs only while the page is in front.
     */
    private val miniProgressTick = object : Runnable {
        override fun run() { updateMiniProgress(); miniHandler.postDelayed(this, 500) }
    }
    private val playerListener: () -> Unit = {
        runOnUiThread { refreshMini(); adapter.setCurrentId(service?.current?.id) }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast assumes the binder is a PlayerService.LocalBinder; any other binder throws
            // ClassCastException.
            service = (binder as PlayerService.LocalBinder).service()
            bound = true
            service?.addOnChanged(playerListener)
            // refreshSongs in onCreate ran before the service existed and passed a null id, so the
            // current row is highlighted again here.
            adapter.setCurrentId(service?.current?.id)
            refreshMini()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playlistId = intent.getLongExtra(EXTRA_ID, -1L)
        // Precondition: the id must be non-negative and still name a stored playlist, otherwise
        // the page closes before any view is inflated.
        if (playlistId < 0 || PlaylistStore.get(this, playlistId) == null) { finish(); return }
        binding = ActivityPlaylistDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applySystemBarInsets()

        // Only the first two callbacks do anything: a tap plays the song and the second opens the
        // row menu at the tapped view; the last two are empty.
        adapter = SongAdapter(
            { playSong(it) },
            { song, anchor -> showSongMenu(song, anchor) },
            {},
            {}
        )
        binding.rvPlaylistSongs.layoutManager = LinearLayoutManager(this)
        binding.rvPlaylistSongs.adapter = adapter

        binding.btnBack.setOnClickListener { finish() }
        binding.btnPlayAll.setOnClickListener {
            // Playing the first song through playSong also sets the whole playlist as the queue at
            // index 0; an empty list does nothing.
            songs.firstOrNull()?.let { playSong(it) }
        }
        binding.miniPlayer.setOnClickListener { openPlayer() }
        binding.btnMiniPlay.setOnClickListener { service?.toggle() }
        binding.btnMiniNext.setOnClickListener { playNextFromMini() }

        refreshSongs()
        val svc = Intent(this, PlayerService::class.java)
        // The service is started before binding, so under Android rules it keeps running after
        // this page unbinds; bound keeps whether bindService succeeded.
        startService(svc)
        bound = bindService(svc, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up playlist edits made while another screen was in front;
        // the guard skips it when the adapter was never set up.
        if (::adapter.isInitialized) { refreshSongs(); refreshMini() }
        // Removing first means repeated resumes never leave two tickers posting at once.
        miniHandler.removeCallbacks(miniProgressTick)
        miniHandler.postDelayed(miniProgressTick, 500)
    }

    override fun onPause() {
        super.onPause()
        miniHandler.removeCallbacks(miniProgressTick)
    }

    private fun refreshSongs() {
        val p = PlaylistStore.get(this, playlistId)
        if (p == null) { finish(); return }
        val map = SongCache.load(this).associateBy { it.id }
        // Ids missing from the cache are dropped, so songs can be shorter than songIds and the
        // count shows only the resolved songs.
        songs = p.songIds.mapNotNull { map[it] }
        binding.tvPlaylistName.text = p.name
        binding.tvPlaylistCount.text = trf("%1\$d 首", "%1\$d songs", songs.size)
        binding.btnPlayAll.isEnabled = songs.isNotEmpty()
        binding.btnPlayAll.alpha = if (songs.isEmpty()) 0.4f else 1f
        adapter.submitFlat(songs, service?.current?.id)
        binding.rvPlaylistSongs.visibility = if (songs.isEmpty()) View.GONE else View.VISIBLE
        binding.tvEmpty.visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
        binding.tvEmpty.text = tr(
            "歌单还没有歌曲\n在歌曲三点菜单中选择「添加到歌单」",
            "No songs in this playlist\nUse \"Add to playlist\" in a song's menu"
        )
    }

    private fun playSong(song: Song) {
        val index = songs.indexOfFirst { it.id == song.id }
        // A song no longer in the list is ignored; otherwise the queue is replaced before the
        // service is told to play, and with no service only the queue changes.
        if (index < 0) return
        PlayQueue.songs = songs
        PlayQueue.index = index
        service?.playSong(song)
        refreshMini()
    }

    private fun refreshMini() {
        if (!::binding.isInitialized) return
        val s = service ?: run { binding.miniPlayer.visibility = View.GONE; return }
        val song = s.current ?: run { binding.miniPlayer.visibility = View.GONE; return }
        binding.miniPlayer.visibility = View.VISIBLE
        binding.tvMiniTitle.text = song.title
        binding.tvMiniArtist.text = song.artist
        CoverLoader.load(binding.ivMiniCover, song.albumId, dp(46), song.id)
        binding.btnMiniPlay.setImageResource(
            if (s.player.isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        )
        adapter.setCurrentId(song.id)
        updateMiniProgress()
    }

    private fun updateMiniProgress() {
        if (!::binding.isInitialized) return
        if (binding.miniPlayer.visibility != View.VISIBLE) return
        val s = service ?: return
        val d = s.player.duration
        val p = s.player.currentPosition
        // Position maps onto 0..1000, e.g. 50000 of 200000 ms gives 250; a zero or unknown
        // duration shows 0.
        binding.pbMini.progress = if (d > 0) (p.toDouble() / d * 1000.0).toInt().coerceIn(0, 1000) else 0
    }

    private fun playNextFromMini() {
        val s = service ?: return
        val list = PlayQueue.songs; if (list.isEmpty()) return
        val cur = s.current
        // Finds the current song by id and falls back to PlayQueue.index when it is not in the
        // queue.
        val i = list.indexOfFirst { cur != null && it.id == cur.id }.let {
            if (it >= 0) it else PlayQueue.index
        }
        // The modulo wraps past the end: with 3 songs and i = 2 the next is index 0, and i = -1
        // also gives 0.
        val next = list[(i + 1) % list.size]
        // The index is the first song with that id, so with duplicates it points at the first
        // copy.
        PlayQueue.index = list.indexOfFirst { it.id == next.id }
        s.playSong(next); refreshMini()
    }

    private fun openPlayer() {
        // Before the player opens, the current song is made part of PlayQueue, appended at the end
        // if the queue lacks it, so the index always points at it.
        service?.current?.let { cur ->
            val q = PlayQueue.songs.toMutableList()
            val idx = q.indexOfFirst { it.id == cur.id }
            if (idx >= 0) PlayQueue.index = idx
            else { q.add(cur); PlayQueue.songs = q; PlayQueue.index = q.indexOfFirst { it.id == cur.id } }
        }
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /**
     * Converts dp to pixels, truncating, e.g. 46 at density 2.0 gives 92.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun showSongMenu(song: Song, anchor: View) {
        val popup = PopupMenu(this, anchor)
        // Item ids 1 to 5 are matched in the click listener below; the order argument fixes
        // display order.
        popup.menu.add(0, 1, 0, tr("播放", "Play"))
        popup.menu.add(0, 2, 1, tr("下一首播放", "Play next"))
        val fav = FavoriteStore.isFavorite(song.id)
        popup.menu.add(0, 3, 2, if (fav) tr("取消收藏", "Remove from favorites") else tr("收藏", "Favorite"))
        popup.menu.add(0, 4, 3, tr("从歌单移除", "Remove from playlist"))
        popup.menu.add(0, 5, 4, tr("歌曲信息", "Song info"))
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> playSong(song)
                2 -> playNextInQueue(song)
                3 -> {
                    FavoriteStore.toggle(song.id); adapter.refresh()
                }
                4 -> {
                    PlaylistStore.removeSong(this, playlistId, song.id)
                    // Reloading after removal updates the list and count, and closes the page if
                    // the playlist no longer exists.
                    refreshSongs()
                    Toast.makeText(
                        this, tr("已从歌单移除", "Removed from playlist"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                5 -> openSongInfo(song)
            }
            // Returning true marks every click as handled.
            true
        }
        popup.show()
    }

    private fun openSongInfo(song: Song) {
        startActivity(Intent(this, SongInfoActivity::class.java).putExtra(SongInfoActivity.EXTRA_ID, song.id))
    }

    private fun playNextInQueue(song: Song) {
        // Example: queue [A,B,C,D] at index 1 (B), song D: removing D gives [A,B,C], B sits at 1,
        // D goes to 2 giving [A,B,D,C], and the index is looked up again by B's id.
        val q = PlayQueue.songs.toMutableList()
        val currentId = PlayQueue.songs.getOrNull(PlayQueue.index)?.id
        q.removeAll { it.id == song.id }
        val insertAt = if (currentId != null) {
            val current = q.indexOfFirst { it.id == currentId }
            if (current >= 0) current + 1 else q.size
        } else q.size
        q.add(insertAt.coerceIn(0, q.size), song)
        PlayQueue.songs = q
        currentId?.let { id ->
            val index = q.indexOfFirst { it.id == id }
            if (index >= 0) PlayQueue.index = index
        }
        Toast.makeText(
            this, tr("已设置为下一首播放", "Set to play next"),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        miniHandler.removeCallbacks(miniProgressTick)
        // Unbinding happens only after bindService succeeded.
        if (bound) {
            // The listener is removed before unbinding so the service no longer calls into this
            // destroyed page.
            service?.removeOnChanged(playerListener)
            unbindService(connection)
            bound = false
        }
    }
}
