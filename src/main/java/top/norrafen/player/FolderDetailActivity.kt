/*
 * Lists the cached songs whose folder matches the name passed in the intent, and shows a mini
 * player for the bound PlayerService. onCreate reads the folder name, wires the adapter and
 * buttons, loads the songs, then starts and binds the service. Once connected, a change listener
 * keeps the mini player and the adapter's highlighted row in sync. Playing a song replaces the
 * shared PlayQueue with this folder's list. A handler tick refreshes the progress bar between
 * onResume and onPause, and onDestroy unregisters the listener and unbinds.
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
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import top.norrafen.player.data.FavoriteStore
import top.norrafen.player.data.SongCache
import top.norrafen.player.databinding.ActivityFolderDetailBinding
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song
import top.norrafen.player.ui.CoverLoader
import top.norrafen.player.ui.SongAdapter
import top.norrafen.player.ui.applySystemBarInsets

class FolderDetailActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_NAME = "folder_name"
    }

    private lateinit var binding: ActivityFolderDetailBinding
    private lateinit var adapter: SongAdapter
    private var service: PlayerService? = null
    /**
     * Holds bindService's result and is set again on connect; onDestroy only unregisters and
     * unbinds while it is true.
     */
    private var bound = false
    private var songs: List<Song> = emptyList()
    private lateinit var folderName: String
    private val miniHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 500 ms, so it runs until something removes it from miniHandler.
     */
    private val miniProgressTick = object : Runnable {
        override fun run() {
            updateMiniProgress()
            miniHandler.postDelayed(this, 500L)
        }
    }

    /**
     * The view updates are wrapped in runOnUiThread so they run on the main thread whichever
     * thread the service notifies from.
     */
    private val playerListener: () -> Unit = {
        runOnUiThread {
            refreshMini()
            adapter.setCurrentId(service?.current?.id)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The listener is registered here so that removeOnChanged in onDestroy has a matching
            // registration.
            service = (binder as PlayerService.LocalBinder).service()
            bound = true
            service?.addOnChanged(playerListener)
            adapter.setCurrentId(service?.current?.id)
            refreshMini()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is cleared and bound stays true, so onDestroy still calls
            // unbindService.
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra(EXTRA_NAME)
        // Without a folder name there is nothing to filter by, so the activity finishes before
        // binding and the lateinit fields are set; later callbacks guard with isInitialized
        // checks.
        if (name == null) {
            finish()
            return
        }
        folderName = name
        binding = ActivityFolderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets(binding.root)

        // Only the row click and the menu callback do anything; the last two callbacks are no-ops.
        adapter = SongAdapter(
            { playSong(it) },
            { song, anchor -> showSongMenu(song, anchor) },
            {},
            { }
        )
        binding.rvFolderSongs.layoutManager = LinearLayoutManager(this)
        binding.rvFolderSongs.adapter = adapter

        binding.btnBack.setOnClickListener { finish() }
        binding.btnPlayAll.setOnClickListener {
            songs.firstOrNull()?.let { playSong(it) }
        }
        binding.miniPlayer.setOnClickListener { openPlayer() }
        binding.btnMiniPlay.setOnClickListener { service?.toggle() }
        binding.btnMiniNext.setOnClickListener { playNextFromMini() }

        refreshSongs()

        // The service is started before binding, so it stays started after this activity unbinds.
        val svc = Intent(this, PlayerService::class.java)
        startService(svc)
        bound = bindService(svc, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        if (::adapter.isInitialized) {
            refreshSongs()
            refreshMini()
        }
        // Removing before posting keeps a single tick chain even if onResume runs again.
        miniHandler.removeCallbacks(miniProgressTick)
        miniHandler.postDelayed(miniProgressTick, 500L)
    }

    override fun onPause() {
        super.onPause()
        miniHandler.removeCallbacks(miniProgressTick)
    }

    private fun refreshSongs() {
        // A song with a blank folder is matched against the localized unknown-folder label, so
        // opening that label's entry lists such songs.
        val unknownFolder = tr("未知目录", "Unknown folder")
        songs = SongCache.load(this).filter {
            val folder = it.folder.ifBlank { unknownFolder }
            folder == folderName
        }
        // A non-online folder name loses its "SMB: " prefix and keeps its last path segment, e.g.
        // "SMB: share/Music/Rock" becomes "Rock".
        val title = if (folderName == SongAdapter.ONLINE_FOLDER) {
            tr("网络歌曲", "Online songs")
        } else {
            folderName.removePrefix("SMB: ").substringAfterLast('/')
        }
        binding.tvFolderName.text = title
        binding.tvFolderCount.text = trf("%1\$d 首", "%1\$d songs", songs.size)
        binding.btnPlayAll.isEnabled = songs.isNotEmpty()
        binding.btnPlayAll.alpha = if (songs.isEmpty()) 0.4f else 1f
        // The current id is passed so the playing row stays highlighted after a reload; it is null
        // until the service connects.
        adapter.submitFlat(songs, service?.current?.id)
        binding.rvFolderSongs.visibility = if (songs.isEmpty()) View.GONE else View.VISIBLE
        binding.tvEmpty.visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
        binding.tvEmpty.text = tr("该文件夹暂时没有歌曲", "No songs in this folder")
    }

    private fun playSong(song: Song) {
        // A song not in this folder's list is ignored; otherwise the whole folder becomes the
        // queue, so next and previous stay inside it.
        val clickedIndex = songs.indexOfFirst { it.id == song.id }
        if (clickedIndex < 0) return
        PlayQueue.songs = songs
        PlayQueue.index = clickedIndex
        service?.playSong(song)
        refreshMini()
    }

    private fun refreshMini() {
        if (!::binding.isInitialized) return
        // The mini player is hidden while unbound or while the service has no current song.
        val svc = service ?: run {
            binding.miniPlayer.visibility = View.GONE
            return
        }
        val song = svc.current ?: run {
            binding.miniPlayer.visibility = View.GONE
            return
        }
        binding.miniPlayer.visibility = View.VISIBLE
        binding.tvMiniTitle.text = song.title
        binding.tvMiniArtist.text = song.artist
        CoverLoader.load(binding.ivMiniCover, song.albumId, dp(46), song.id)
        binding.btnMiniPlay.setImageResource(
            if (svc.player.playWhenReady) R.drawable.ic_pause else R.drawable.ic_play
        )
        adapter.setCurrentId(song.id)
        updateMiniProgress()
    }

    private fun updateMiniProgress() {
        if (!::binding.isInitialized || binding.miniPlayer.visibility != View.VISIBLE) return
        val svc = service ?: return
        val duration = svc.player.duration
        val position = svc.player.currentPosition
        // Progress uses a 0..1000 scale; position 30000 of duration 120000 gives 250, and a
        // non-positive duration shows 0.
        binding.pbMini.progress = if (duration > 0) {
            ((position.toDouble() / duration) * 1000).toInt().coerceIn(0, 1000)
        } else {
            0
        }
    }

    private fun playNextFromMini() {
        val svc = service ?: return
        val playQueue = PlayQueue.songs
        if (playQueue.isEmpty()) return
        val playingId = svc.current?.id
        // The playing song is looked up in the queue by id, falling back to PlayQueue.index when
        // it is not there.
        val currentIndex = playQueue.indexOfFirst { it.id == playingId }
            .takeIf { it >= 0 }
            ?: PlayQueue.index
        // The modulo wraps around; in a 5-song queue, index 4 moves to index 0.
        val nextSong = playQueue[(currentIndex + 1) % playQueue.size]
        PlayQueue.index = playQueue.indexOfFirst { it.id == nextSong.id }
        svc.playSong(nextSong)
        refreshMini()
    }

    private fun openPlayer() {
        val current = service?.current
        if (current != null) {
            // This makes sure the queue PlayerActivity reads contains the current song: the index
            // is pointed at it, or the song is appended and then indexed.
            val queue = PlayQueue.songs.toMutableList()
            val idx = queue.indexOfFirst { it.id == current.id }
            if (idx >= 0) {
                PlayQueue.index = idx
            } else {
                queue.add(current)
                PlayQueue.songs = queue
                PlayQueue.index = queue.indexOfFirst { it.id == current.id }
            }
        }
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /**
     * Converts dp to pixels and truncates; 46 dp at density 2.0 gives 92.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun showSongMenu(song: Song, anchor: View) {
        val popup = PopupMenu(this, anchor)
        // Item ids 1 to 4 are the keys matched in the click listener below.
        popup.menu.add(0, 1, 0, tr("播放", "Play"))
        popup.menu.add(0, 2, 1, tr("下一首播放", "Play next"))
        val fav = FavoriteStore.isFavorite(song.id)
        popup.menu.add(0, 3, 2, if (fav) tr("取消收藏", "Remove from favorites") else tr("收藏", "Favorite"))
        popup.menu.add(0, 4, 3, tr("歌曲信息", "Song info"))
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> playSong(song)
                2 -> playNextInQueue(song)
                // The adapter is refreshed so the row redraws its favorite state.
                3 -> { FavoriteStore.toggle(song.id); adapter.refresh() }
                4 -> openSongInfo(song)
            }
            true
        }
        popup.show()
    }

    private fun openSongInfo(song: Song) {
        startActivity(
            Intent(this, SongInfoActivity::class.java)
                .putExtra(SongInfoActivity.EXTRA_ID, song.id)
        )
    }

    private fun playNextInQueue(song: Song) {
        // Any existing copies of the song are removed first, so it appears only once. It is then
        // inserted after the current song, found by id. Example: with [A, B, C] and index 0,
        // choosing C gives [A, B], then [A, C, B].
        val queue = PlayQueue.songs.toMutableList()
        val currentSong = PlayQueue.songs.getOrNull(PlayQueue.index)
        queue.removeAll { it.id == song.id }

        val insertIndex = if (currentSong != null) {
            val currentQueueIndex = queue.indexOfFirst { it.id == currentSong.id }
            if (currentQueueIndex >= 0) currentQueueIndex + 1 else queue.size
        } else {
            queue.size
        }.coerceIn(0, queue.size)

        queue.add(insertIndex, song)
        PlayQueue.songs = queue
        // The current song's index is recomputed because the removal and insertion can shift it.
        if (currentSong != null) {
            val newIndex = queue.indexOfFirst { it.id == currentSong.id }
            if (newIndex >= 0) PlayQueue.index = newIndex
        }
        Toast.makeText(this, tr("已设置为下一首播放", "Set to play next"), Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        miniHandler.removeCallbacks(miniProgressTick)
        // The guard pairs the cleanup with the earlier bind, so unbindService is not called when
        // bindService reported failure.
        if (bound) {
            service?.removeOnChanged(playerListener)
            unbindService(connection)
            bound = false
        }
    }
}
