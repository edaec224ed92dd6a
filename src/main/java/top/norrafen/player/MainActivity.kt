/*
 * Runs the home screen: a swipeable pager of recent, playlist, computer-share, folder and favorite
 * lists, plus a mini player bound to PlayerService. Library songs are shown first from SongCache
 * and then replaced by a background folder scan, while online songs are fetched on their own. Both
 * feed renderPage, which pushes data into every page adapter and refreshes each page's empty text.
 * Taps build the shared PlayQueue from the tapped list and ask the service to play, and service
 * change callbacks update the mini player and the highlighted rows. onCreate may return before
 * binding exists, so later UI paths check for it first.
 */
package top.norrafen.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import java.text.Collator
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.data.ExcludeStore
import top.norrafen.player.data.FavoriteStore
import top.norrafen.player.data.FolderStore
import top.norrafen.player.data.Playlist
import top.norrafen.player.data.PlaylistStore
import top.norrafen.player.data.RecentStore
import top.norrafen.player.data.SongCache
import top.norrafen.player.databinding.ActivityMainBinding
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song
import top.norrafen.player.model.SongIO
import top.norrafen.player.smb.SmbStore
import top.norrafen.player.ui.CoverLoader
import top.norrafen.player.ui.FolderAdapter
import top.norrafen.player.ui.HomePagerAdapter
import top.norrafen.player.ui.HomePagerAdapter.Companion.PAGE_COMPUTER
import top.norrafen.player.ui.HomePagerAdapter.Companion.PAGE_FAV
import top.norrafen.player.ui.HomePagerAdapter.Companion.PAGE_FOLDER
import top.norrafen.player.ui.HomePagerAdapter.Companion.PAGE_ONLINE
import top.norrafen.player.ui.HomePagerAdapter.Companion.PAGE_PLAYLIST
import top.norrafen.player.ui.HomePagerAdapter.Companion.PAGE_RECENT
import top.norrafen.player.ui.PlaylistAdapter
import top.norrafen.player.ui.SongAdapter
import top.norrafen.player.ui.UpdateChecker
import top.norrafen.player.ui.applySystemBarInsets

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every use goes through ?. so
     * calls made before the connection are dropped.
     */
    private var service: PlayerService? = null
    /**
     * Holds bindService's result and is reset in onDestroy after unbinding; onResume and onDestroy
     * touch service callbacks only while it is true.
     */
    private var bound = false
    /**
     * Local-folder and SMB songs together, from SongCache or a scan; refreshFolders and
     * refreshComputerFolders split them with SongIO.isSmb.
     */
    private var songs: List<Song> = emptyList()
    private var onlineSongs: List<Song> = emptyList()   // 网络歌曲
    private var searchQuery = ""
    private var onlineLoading = false   // 网络歌曲加载中
    /**
     * This is a pager position, not a page constant: pages[homeTab] gives the page id. Only
     * onPageSelected changes it.
     */
    private var homeTab = 0             // 0 全部 · 1 歌单 · 2 电脑 · 3 音乐 · 4 收藏

    /**
     * pages maps pager position to page constant, so it must keep the same order as tabViews();
     * PAGE_ONLINE is not among its entries.
     */
    companion object {
        // 主页各标签对应的页号：全部·歌单·电脑·音乐·收藏
        private val pages = intArrayOf(PAGE_RECENT, PAGE_PLAYLIST, PAGE_COMPUTER, PAGE_FOLDER, PAGE_FAV)
    }

    private lateinit var adapter: SongAdapter
    private lateinit var onlineAdapter: SongAdapter          // 网络歌曲（点行 → 直接播放）
    private lateinit var playlistAdapter: PlaylistAdapter
    private lateinit var folderAdapter: FolderAdapter
    private lateinit var computerAdapter: FolderAdapter   // SMB 电脑分区（按子目录折叠）
    private lateinit var favoriteAdapter: SongAdapter
    private lateinit var homePagerAdapter: HomePagerAdapter
    /**
     * Set and cleared inside scanSongs' coroutine; updateEmptyState and showEmptyPage read it to
     * choose their text.
     */
    private var scanning = false   // 扫描中 → 显示「正在扫描」而非误导性的「点 +」空提示

    private val miniProgressHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 500 ms while the activity is resumed; onResume removes any pending
     * tick before posting so only one chain runs, and onPause and onDestroy stop it.
     */
    private val miniProgressTick = object : Runnable {
        override fun run() {
            updateMiniProgress()
            miniProgressHandler.postDelayed(this, 500)
        }
    }

    /**
     * Receives the tree URI from the document picker, tries to persist read access, stores the
     * folder and rescans. If persisting fails the user only sees a toast; the folder is still
     * added and scanned.
     */
    private val folderPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        val uri = data.data ?: return@registerForActivityResult
        // Keeps only the read bit from the result's flags; if the result carries none, the read
        // flag is passed anyway so the call always asks for read access.
        val flags = data.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            contentResolver.takePersistableUriPermission(
                uri,
                if (flags != 0) flags else Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            Toast.makeText(
                this,
                trf("无法保存目录授权：%1\$s", "Cannot save folder permission: %1\$s", e.message),
                Toast.LENGTH_LONG
            ).show()
        }
        FolderStore.add(this, uri)
        scanSongs()
    }

    private fun pickFolder() {
        // Read, persistable and prefix grants are requested so the chosen tree can be persisted
        // and the files under it read.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )
        }
        // launch throws when no activity handles ACTION_OPEN_DOCUMENT_TREE; runCatching turns that
        // into a toast.
        runCatching { folderPicker.launch(intent) }.onFailure {
            Toast.makeText(this, tr("无法打开文件夹选择器", "Cannot open folder picker"), Toast.LENGTH_SHORT).show()
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            // The cast expects the binder from PlayerService in this process. Registering the
            // listener and refreshing the mini player follow at once, so a song already playing
            // shows up on connect.
            service = (b as PlayerService.LocalBinder).service()
            bound = true
            attachCallbacks()
            refreshMini()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /**
     * Kept as one instance so onDestroy removes the same object that attachCallbacks added. It
     * posts to the UI thread, so view updates run on the main thread whichever thread the service
     * calls it from.
     */
    private val playerListener: () -> Unit = {
        runOnUiThread {
            refreshMini()
            adapter.setCurrentId(service?.current?.id)
            onlineAdapter.setCurrentId(service?.current?.id)
            favoriteAdapter.setCurrentId(service?.current?.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 未确认隐私政策时不继续初始化
        if (PrivacyGate.require(this)) return
        // Everything from here on, binding included, runs only after the privacy gate passes; the
        // ::binding checks in onResume and updateMiniProgress rely on this early return.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets(binding.root)

        UpdateChecker.checkOnLaunch(this)

        // The three song adapters share the menu and header-badge handlers. Each click passes its
        // own page, so playFromList builds the queue from that adapter's list. The online adapter
        // ignores tab changes.
        adapter = SongAdapter(
            onClick = { playFromList(it, PAGE_RECENT) },
            onMenu = { song, v -> showSongMenu(song, v) },
            onHeaderBadge = { showRecentDialog() },
            onTabChange = { adapter.setTab(it); updateEmptyState() }
        )
        onlineAdapter = SongAdapter(
            onClick = { playFromList(it, PAGE_ONLINE) },          // 网络歌单歌曲 → 换队列从点击处播放
            onMenu = { song, v -> showSongMenu(song, v) },
            onHeaderBadge = { showRecentDialog() },
            onTabChange = {}
        )
        favoriteAdapter = SongAdapter(
            onClick = { playFromList(it, PAGE_FAV) },
            onMenu = { song, v -> showSongMenu(song, v) },
            onHeaderBadge = { showRecentDialog() },
            onTabChange = { favoriteAdapter.setTab(it); updateEmptyState() }
        )
        // The computer and folder adapters both open FolderDetailActivity with the group key;
        // computer keys keep their "SMB: " prefix, so the detail screen receives the full key.
        computerAdapter = FolderAdapter(
            onClick = { openFolder(it) },
            countText = { count -> trf("%1\$d 首", "%1\$d songs", count) }
        )
        playlistAdapter = PlaylistAdapter(
            onClick = { openPlaylist(it) },
            onMenu = { p, v -> showPlaylistMenu(p, v) },
            trackLabel = { count -> trf("%1\$d 首", "%1\$d songs", count) }
        )
        folderAdapter = FolderAdapter(
            onClick = { openFolder(it) },
            countText = { count -> trf("%1\$d 首", "%1\$d songs", count) }
        )

        homePagerAdapter = HomePagerAdapter(
            pages = pages,
            recentAdapter = adapter,
            onlineAdapter = onlineAdapter,
            playlistAdapter = playlistAdapter,
            computerAdapter = computerAdapter,
            folderAdapter = folderAdapter,
            favoriteAdapter = favoriteAdapter,
            onNewPlaylist = { showNewPlaylistDialog() }
        )
        // 预加载相邻页
        binding.homePager.offscreenPageLimit = 3
        binding.homePager.adapter = homePagerAdapter
        // onPageScrolled moves the indicator continuously by position plus offset, so halfway from
        // tab 1 to tab 2 gives 1.5. onPageSelected is the only place homeTab changes, whether the
        // page came from a swipe or from switchTab.
        binding.homePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                updateTabIndicator(position + positionOffset)
            }
            override fun onPageSelected(position: Int) {
                homeTab = position
                updateTabUi()
            }
        })
        // Posted because tab widths are 0 before layout, and updateTabIndicator returns early in
        // that case.
        binding.tabRow.post { updateTabIndicator(homeTab.toFloat()) }
        setupTabs()

        binding.btnSearch.setOnClickListener {
            binding.searchRow.visibility =
                if (binding.searchRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (binding.searchRow.visibility == View.VISIBLE) binding.etSearch.requestFocus()
        }
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The trimmed query goes only to the three song adapters; playlists and folders
                // are not filtered. The empty state is rechecked because filtering can empty a
                // list.
                searchQuery = s?.toString()?.trim() ?: ""
                adapter.setQuery(searchQuery)
                onlineAdapter.setQuery(searchQuery)
                favoriteAdapter.setQuery(searchQuery)
                updateEmptyState()
            }
        })

        binding.btnFab.setOnClickListener { pickFolder() }
        // 长按 + ：清除已添加的文件夹（解决目录授权失效需重新添加的问题）
        binding.btnFab.setOnLongClickListener {
            AlertDialog.Builder(this)
                .setTitle(tr("清除已添加的文件夹", "Clear added folders"))
                .setMessage(tr("清空后可以重新添加，解决目录授权失效的问题", "You can add folders again afterwards; useful when permissions expire."))
                .setNegativeButton(tr("取消", "Cancel"), null)
                .setPositiveButton(tr("清除", "Clear")) { _, _ ->
                    FolderStore.clearAll(this)
                    // Exclusions and the song cache are wiped together with the folders, so
                    // re-adding a folder brings back songs removed earlier. The in-memory library
                    // and PlayQueue are emptied before renderPage so no page keeps showing old
                    // songs.
                    ExcludeStore.clear(this)
                    SongCache.clear(this)
                    songs = emptyList()
                    PlayQueue.songs = emptyList()
                    renderPage()
                }.show()
            // Returning true consumes the long press so no click follows it.
            true
        }
        binding.miniPlayer.setOnClickListener { openPlayer() }
        binding.btnMiniPlay.setOnClickListener { service?.toggle() }
        binding.btnMiniNext.setOnClickListener { playNextFromMini() }

        // 启动 Service，后续所有播放均在 Service 中驱动，避免 Activity 销毁影响播放
        val svc = Intent(this, PlayerService::class.java)
        // startService keeps the service running beyond this binding, and the binding gives the
        // direct object used for calls. bound records whether binding started.
        startService(svc)
        bound = bindService(svc, connection, Context.BIND_AUTO_CREATE)

        // With no folder and no SMB share there is nothing to scan, so only the empty page is
        // shown.
        if (FolderStore.uris(this).isEmpty() && !SmbStore.isConfigured(this)) {
            showEmptyPage()
        } else {
            // 先展示缓存歌曲（秒开），再后台静默扫描刷新
            val cached = SongCache.load(this)
            // Cached songs appear at once and seed PlayQueue only when it is empty, so a queue
            // already in memory is kept; scanSongs later replaces these songs.
            if (cached.isNotEmpty()) {
                songs = cached
                if (PlayQueue.songs.isEmpty()) {
                    PlayQueue.songs = songs
                    PlayQueue.index = 0
                }
                renderPage()
            }
            scanSongs()
        }

        // Online songs are fetched whatever the library state, and again on every onResume.
        loadOnlineSongs()
    }

    override fun onResume() {
        super.onResume()
        miniProgressHandler.removeCallbacks(miniProgressTick)
        miniProgressHandler.postDelayed(miniProgressTick, 500)
        // onCreate 经 require 阻止时 binding 未就绪——隐私没确认就别往下走
        if (!::binding.isInitialized) return
        // The posted block checks bound again because it runs on a later main-loop pass.
        // Re-attaching on each resume covers returns from other screens.
        if (bound) {
            binding.root.post {
                if (bound) {
                    attachCallbacks()
                    refreshMini()
                }
            }
        }
        // 从设置返回：若文件夹/排除列表有变，重新载入缓存并重新扫描
        if (SettingsActivity.libraryDirty) {
            SettingsActivity.libraryDirty = false
            // Loading the cache now lets renderPage below show it while the rescan runs.
            songs = SongCache.load(this)
            scanSongs()
        }
        loadOnlineSongs()
        // renderPage rereads favorites, recents and playlists from their stores each time, so
        // changes made in other activities appear on return.
        renderPage()
    }

    override fun onPause() {
        super.onPause()
        miniProgressHandler.removeCallbacks(miniProgressTick)
    }

    override fun onDestroy() {
        super.onDestroy()
        miniProgressHandler.removeCallbacks(miniProgressTick)
        if (bound) {
            // Removes the same listener instance before unbinding, so the service holds no
            // reference back to this activity.
            service?.removeOnChanged(playerListener)
            unbindService(connection)
            bound = false
        }
    }

    private fun setupTabs() {
        // tabOnline is hidden and gets no click listener; the loop wires only the five tabs listed
        // in pages.
        binding.tabOnline.visibility = View.GONE
        val tabViews = tabViews()
        for (i in pages.indices) {
            tabViews[i].setOnClickListener { switchTab(i) }
        }
        updateTabUi()
    }

    private fun tabViews() = arrayOf(
        binding.tabAll,       // page 0
        binding.tabPlaylist,  // page 1
        binding.tabComputer,  // page 2
        binding.tabFolder,    // page 3
        binding.tabFav        // page 4
    )

    /** 切换到某个 tab（点击触发）→ 滑动 ViewPager；滑动结果回来驱动 [homeTab] 与 UI 同步。 */
    private fun switchTab(t: Int) {
        // Tapping the current tab does nothing. Otherwise the pager animates, and onPageSelected
        // then updates homeTab and the tab styles.
        if (binding.homePager.currentItem == t) return
        binding.homePager.setCurrentItem(t, true)
    }

    private fun updateTabUi() {
        val active = ContextCompat.getColor(this, R.color.p_ink)
        val normal = ContextCompat.getColor(this, R.color.p_ink3)
        tabViews().forEachIndexed { i, tv ->
            tv.setTextColor(if (i == homeTab) active else normal)
            tv.setTypeface(null, if (i == homeTab) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun updateTabIndicator(position: Float) {
        // The indicator takes tabAll's width, and its offset assumes every tab has that width: at
        // 200 px and position 1.5, translationX is 300. Layout params change only when the width
        // differs, which avoids a relayout on every scroll frame.
        val w = binding.tabAll.width
        if (w <= 0) return
        if (binding.tabIndicator.width != w) {
            binding.tabIndicator.layoutParams = binding.tabIndicator.layoutParams.apply { width = w }
        }
        binding.tabIndicator.translationX = w * position
    }

    /** 把当前数据分发给各页的 Adapter，并刷新空状态。 */
    private fun renderPage() {
        // Returns when onCreate stopped before the adapters were created.
        if (!::adapter.isInitialized) return
        val cur = service?.current?.id
        // The current id lets each adapter highlight the playing row.
        adapter.submitFlat(recentSongs(), cur)
        onlineAdapter.submitFlat(onlineSongs, cur)
        refreshComputerFolders()    // 电脑：SMB 歌曲按本地目录（或子目录）折叠
        // Favorites come from both library and online songs, in that order, keeping only ids that
        // FavoriteStore marks.
        favoriteAdapter.submitFlat(
            (songs + onlineSongs).filter { FavoriteStore.isFavorite(it.id) },
            cur
        )
        refreshPlaylists()
        refreshFolders()
        updateEmptyState()
    }

    /** per-page 空状态。空文案 null 即隐藏。 */
    private fun setPageEmpty(page: Int, text: String?) {
        // pageIndex maps a page constant to a pager position; a negative result means the page is
        // not in the pager, and the call is skipped.
        val i = homePagerAdapter.pageIndex(page)
        if (i >= 0) homePagerAdapter.setEmpty(i, text)
    }

    private fun updateEmptyState() {
        if (!::homePagerAdapter.isInitialized) return
        setPageEmpty(PAGE_RECENT, if (adapter.itemCount == 0) when {
            scanning -> tr("正在扫描歌曲，请稍候…", "Scanning songs, please wait…")
            else -> tr(
                "还没有最近播放的歌曲\n播放一首歌后会显示在这里",
                "No recently played songs yet\nPlay a song and it will show up here"
            )
        } else null)
        setPageEmpty(PAGE_ONLINE, if (onlineAdapter.itemCount == 0) when {   // 网络歌曲
            onlineLoading -> tr("正在获取网络歌曲…", "Loading online songs…")
            else -> tr("暂无网络歌曲", "No online songs yet")
        } else null)
        setPageEmpty(PAGE_PLAYLIST, if (playlistAdapter.itemCount == 0)   // 歌单
            tr(
                "还没有歌单\n点上方「新建歌单」创建",
                "No playlists yet\nTap \"New playlist\" above to create one"
            ) else null)
        // Order matters: the scanning text wins, then the missing-SMB hint, and only a configured
        // share that yielded nothing gets the last text.
        setPageEmpty(PAGE_COMPUTER, if (computerAdapter.itemCount == 0) when {   // 电脑(SMB)
            scanning -> tr("正在扫描歌曲，请稍候…", "Scanning songs, please wait…")
            !SmbStore.isConfigured(this) ->
                tr(
                    "还没有电脑音乐\n在设置里配置 SMB 共享后显示在这里",
                    "No computer music yet\nConfigure an SMB share in Settings and it will show up here"
                )
            else -> tr("电脑共享里没扫到歌曲", "No songs found on the computer share")
        } else null)
        setPageEmpty(PAGE_FOLDER, if (folderAdapter.itemCount == 0)     // 音乐文件夹
            tr(
                "还没有文件夹\n添加音乐文件夹后会显示在这里",
                "No folders yet\nAdd a music folder and it will show up here"
            ) else null)
        setPageEmpty(PAGE_FAV, if (favoriteAdapter.itemCount == 0)   // 收藏
            tr("还没有收藏的歌曲", "No favorites yet") else null)
    }

    private fun showEmptyPage() {
        // renderPage sets the usual texts first. The recent page's text is then overwritten with
        // one that separates an unconfigured setup from folders that yielded no audio.
        renderPage()   // 各页 Adapter 清空
        // 仅在"未添加文件夹"时显示"点 + 选择音乐文件夹"（扫描中则改显示"正在扫描"）；
        // 已添加文件夹但扫不到时改提示重新添加。避免正在扫描却提示点 +
        setPageEmpty(PAGE_RECENT, when {
            scanning -> tr("正在扫描歌曲，请稍候…", "Scanning songs, please wait…")
            FolderStore.uris(this).isEmpty() && !SmbStore.isConfigured(this) ->
                tr("还没有添加音乐\n点右上角 + 选择音乐文件夹", "No music added yet\nTap + at top right and pick a music folder")
            else -> tr(
                "已添加的文件夹读不到音频\n请点右上角 + 重新添加文件夹",
                "No audio found in added folders\nTap + at top right to add folders again"
            )
        })
    }

    private fun recentSongs(): List<Song> {
        // 网络歌单歌曲也允许进入最近播放，这里从本地库 + 当前网络歌单缓存里合并查找
        val map = (songs + onlineSongs).associateBy { it.id }
        return RecentStore.ids().mapNotNull { map[it] }
    }

    private fun refreshPlaylists() {
        playlistAdapter.submit(PlaylistStore.list(this))
        updateEmptyState()
    }

    private fun openPlaylist(p: Playlist) {
        startActivity(
            Intent(this, PlaylistDetailActivity::class.java).putExtra(PlaylistDetailActivity.EXTRA_ID, p.id)
        )
    }

    private fun refreshFolders() {
        // Counts non-SMB library songs per folder and submits one row per folder, sorted by
        // locale. For example, three songs in "Music" and one with a blank folder give "Music" 3
        // and the unknown-folder row 1.
        val unknown = tr("未知目录", "Unknown folder")
        val counts = LinkedHashMap<String, Int>()
        songs.forEach {
            if (SongIO.isSmb(it)) return@forEach   // 电脑歌曲归「电脑」分区，不进音乐文件夹
            // Blank folders share one "unknown" bucket. Keys are sorted with the locale
            // Collator, so the LinkedHashMap's insertion order does not matter.
            val k = it.folder.takeIf { f -> f.isNotBlank() } ?: unknown
            counts[k] = (counts[k] ?: 0) + 1
        }
        val collator = Collator.getInstance(Locale.getDefault())
        folderAdapter.submit(counts.entries
            .sortedWith(Comparator { a, b -> collator.compare(a.key, b.key) })
            .map { FolderAdapter.Item(it.key, it.key, it.value) })
        updateEmptyState()
    }

    /** 按 SMB 歌曲的本地目录（或其子目录）分组，填充「电脑」分区。
     *  本地 folder 是 "SMB: a/b/c"——取其目录路径作分组键，展示最后一级。 */
    private fun refreshComputerFolders() {
        // Groups only SMB songs. The label strips "SMB: " and keeps the last segment, so "SMB:
        // a/b/c" shows as "c" while the full key is kept for openFolder. Unlike refreshFolders, it
        // leaves updateEmptyState to renderPage.
        val unknown = tr("未知目录", "Unknown folder")
        val counts = LinkedHashMap<String, Int>()
        songs.forEach {
            if (!SongIO.isSmb(it)) return@forEach   // 只要电脑歌曲
            val k = it.folder.takeIf { f -> f.isNotBlank() } ?: unknown   // "SMB: a/b"
            counts[k] = (counts[k] ?: 0) + 1
        }
        val collator = Collator.getInstance(Locale.getDefault())
        computerAdapter.submit(counts.entries
            .sortedWith(Comparator { a, b -> collator.compare(a.key, b.key) })
            .map { FolderAdapter.Item(it.key, it.key.removePrefix("SMB: ").substringAfterLast('/'), it.value) })
    }

    private fun openFolder(key: String) {
        startActivity(
            Intent(this, FolderDetailActivity::class.java).putExtra(FolderDetailActivity.EXTRA_NAME, key)
        )
    }

    // === Playlist actions ===

    private fun showNewPlaylistDialog(onCreated: ((Playlist) -> Unit)? = null) {
        val v = layoutInflater.inflate(R.layout.dialog_playlist_input, null)
        val input = v.findViewById<EditText>(R.id.etPlaylistName)
        input.setHint(tr("歌单名称", "Playlist name"))
        AlertDialog.Builder(this)
            .setTitle(tr("新建歌单", "New playlist"))
            .setView(v)
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("创建", "Create")) { _, _ ->
                val raw = input.text.toString().trim()
                // A blank name becomes the localized "Playlist" plus one more than the current
                // count, so two existing lists give "Playlist 3".
                val name = raw.ifBlank { tr("歌单", "Playlist") + " ${PlaylistStore.list(this).size + 1}" }
                val p = PlaylistStore.create(this, name)
                refreshPlaylists()
                // onCreated lets showAddToPlaylist add the song once the new list exists.
                onCreated?.invoke(p)
            }
            .show()
    }

    private fun showPlaylistMenu(p: Playlist, anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(tr("重命名", "Rename"))
        popup.menu.add(tr("删除歌单", "Delete playlist"))
        popup.setOnMenuItemClickListener {
            // Items are told apart by comparing the title with the same localized text, so these
            // labels must match the ones added above.
            if (it.title.toString() == tr("重命名", "Rename")) showRenamePlaylistDialog(p) else confirmDeletePlaylist(p)
            true
        }
        popup.show()
    }

    private fun showRenamePlaylistDialog(p: Playlist) {
        val v = layoutInflater.inflate(R.layout.dialog_playlist_input, null)
        val input = v.findViewById<EditText>(R.id.etPlaylistName)
        input.setText(p.name)
        input.setSelection(p.name.length)
        AlertDialog.Builder(this)
            .setTitle(tr("重命名", "Rename"))
            .setView(v)
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("确定", "OK")) { _, _ ->
                val newName = input.text.toString().trim()
                // Blank input leaves the name unchanged.
                if (newName.isNotEmpty()) {
                    PlaylistStore.rename(this, p.id, newName)
                    refreshPlaylists()
                }
            }
            .show()
    }

    private fun confirmDeletePlaylist(p: Playlist) {
        AlertDialog.Builder(this)
            .setTitle(tr("删除歌单", "Delete playlist"))
            .setMessage(trf("删除「%1\$s」？不会删除手机里的音乐文件。", "Delete \"%1\$s\"? Music files on your phone are untouched.", p.name))
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("删除", "Delete")) { _, _ ->
                PlaylistStore.delete(this, p.id)
                refreshPlaylists()
            }
            .show()
    }

    private fun showAddToPlaylist(song: Song) {
        val lists = PlaylistStore.list(this)
        if (lists.isEmpty()) {
            // With no playlists, the create dialog opens directly and the song goes into the new
            // list.
            showNewPlaylistDialog { added -> addToPlaylist(added, song) }
            return
        }
        val names = lists.map { it.name }.toMutableList()
        // The extra row sits at index lists.size, which the click handler tests: with two lists,
        // rows 0 and 1 are lists and row 2 creates a new one.
        names.add(tr("＋ 新建歌单", "＋ New playlist"))
        AlertDialog.Builder(this)
            .setTitle(tr("添加到歌单", "Add to playlist"))
            .setItems(names.toTypedArray()) { _, which ->
                if (which == lists.size) {
                    showNewPlaylistDialog { added -> addToPlaylist(added, song) }
                } else {
                    addToPlaylist(lists[which], song)
                }
            }
            .show()
    }

    private fun addToPlaylist(p: Playlist, song: Song) {
        // addSong's result picks the message, and false is shown as "already in" the list.
        val added = PlaylistStore.addSong(this, p.id, song.id)
        val msg = if (added) trf("已加入「%1\$s」", "Added to \"%1\$s\"", p.name)
                  else trf("已在「%1\$s」中", "Already in \"%1\$s\"", p.name)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        refreshPlaylists()
    }

    // === Playback ===

    /**
     * @param sourcePage 触发播放的页。
     *   PAGE_FAV → 用收藏列表为队列；PAGE_ONLINE → 用网络歌曲列表；其它 → 用最近播放列表。
     */
    private fun playFromList(song: Song, sourcePage: Int = pages.getOrNull(homeTab) ?: PAGE_RECENT) {
        // By default the page is the tab being viewed, and the playlist, computer and folder pages
        // fall through to the recent adapter. The queue is whatever visibleSongs returns, so with
        // a search active only the matches are queued.
        val list = when (sourcePage) {
            PAGE_ONLINE -> onlineAdapter.visibleSongs()
            PAGE_FAV -> favoriteAdapter.visibleSongs()
            else -> adapter.visibleSongs()
        }
        val idx = list.indexOfFirst { it.id == song.id }
        // If the song is not in that list, for example when picked from the recent dialog while a
        // search hides it, the queue becomes that single song.
        if (idx >= 0) {
            PlayQueue.songs = list
            PlayQueue.index = idx
        } else {
            PlayQueue.songs = listOf(song)
            PlayQueue.index = 0
        }
        // Without a bound service the queue still changes but nothing plays.
        service?.playSong(song)
    }

    private fun attachCallbacks() {
        service?.addOnChanged(playerListener)
    }

    private fun refreshMini() {
        val svc = service
        val song = svc?.current
        // The mini player hides when there is no service or nothing is current.
        if (svc == null || song == null) {
            binding.miniPlayer.visibility = View.GONE
            return
        }
        binding.miniPlayer.visibility = View.VISIBLE
        binding.tvMiniTitle.text = song.title
        binding.tvMiniArtist.text = song.artist
        // The cover is requested at 46 dp converted to pixels by dp().
        CoverLoader.load(binding.ivMiniCover, song.albumId, dp(46), song.id)
        // The icon follows playWhenReady: pause while playback is wanted, play otherwise.
        binding.btnMiniPlay.setImageResource(if (svc.player.playWhenReady) R.drawable.ic_pause else R.drawable.ic_play)
        adapter.setCurrentId(song.id)
        onlineAdapter.setCurrentId(song.id)
        favoriteAdapter.setCurrentId(song.id)
        updateMiniProgress()
    }

    private fun updateMiniProgress() {
        // onCreate 经 require 阻止时 binding 未就绪——隐私没确认就别碰 UI
        if (!::binding.isInitialized) return
        // Skipped while the mini player is hidden, which also covers the time before any song is
        // current.
        if (binding.miniPlayer.visibility != View.VISIBLE) return
        val svc = service ?: return
        val dur = svc.player.duration
        val pos = svc.player.currentPosition
        // Progress is in tenths of a percent: 90 s into a 180 s track gives 500. A non-positive
        // duration shows 0 and avoids dividing by it.
        if (dur > 0) {
            val pct = (pos.toDouble() / dur * 1000.0).toInt()
            binding.pbMini.progress = pct.coerceIn(0, 1000)
        } else {
            binding.pbMini.progress = 0
        }
    }

    /** 迷你条「下一首」：在当前播放队列内按顺序切歌，到末首回到开头。 */
    private fun playNextFromMini() {
        val svc = service ?: return
        val queue = PlayQueue.songs
        if (queue.isEmpty()) return
        val cur = svc.current
        // Finds the playing song in the queue and falls back to PlayQueue.index when it is absent.
        // The modulo wraps, so queue size 3 at index 2 goes to 0.
        val idx = queue.indexOfFirst { cur?.id == it.id }.let { if (it < 0) PlayQueue.index else it }
        val next = queue[(idx + 1) % queue.size]
        // The index is found by id, which picks the first match if ids repeat in the queue.
        PlayQueue.index = queue.indexOfFirst { it.id == next.id }
        svc.playSong(next)
        refreshMini()
    }

    private fun openPlayer() {
        val cur = service?.current
        if (cur != null) {
            // Points PlayQueue.index at the current song before opening the player; if the queue
            // lacks that song, it is appended and the index moves to it.
            val q = PlayQueue.songs.toMutableList()
            val idx = q.indexOfFirst { it.id == cur.id }
            if (idx >= 0) {
                PlayQueue.index = idx
            } else {
                q.add(cur)
                PlayQueue.songs = q
                PlayQueue.index = q.indexOfFirst { it.id == cur.id }
            }
        }
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /** 歌曲行"更多"菜单：播放 / 下一首播放 / 添加到歌单 / 收藏 / 歌曲信息 / 移除。 */
    private fun showSongMenu(song: Song, anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(tr("播放", "Play"))
        popup.menu.add(tr("下一首播放", "Play next"))
        popup.menu.add(tr("添加到歌单", "Add to playlist"))
        val fav = FavoriteStore.isFavorite(song.id)
        // This label depends on the current favorite state, and the else branch below matches it.
        popup.menu.add(tr(if (fav) "取消收藏" else "收藏", if (fav) "Remove from favorites" else "Favorite"))
        popup.menu.add(tr("歌曲信息", "Song info"))
        // Only songs that SongIO.isOnline rejects get the remove entry.
        if (!SongIO.isOnline(song)) popup.menu.add(tr("从列表移除", "Remove from list"))
        popup.setOnMenuItemClickListener {
            // The branch is chosen by the clicked title, compared with the same localized strings.
            // Anything unmatched is the favorite toggle, after which renderPage rebuilds the
            // favorites page.
            when (it.title.toString()) {
                // Play uses the default source page, which is the tab being shown, not necessarily
                // the list the menu came from.
                tr("播放", "Play") -> playFromList(song)
                tr("下一首播放", "Play next") -> playNextInQueue(song)
                tr("添加到歌单", "Add to playlist") -> showAddToPlaylist(song)
                tr("歌曲信息", "Song info") -> openSongInfo(song)
                tr("从列表移除", "Remove from list") -> confirmRemoveSong(song)
                else -> { FavoriteStore.toggle(song.id); renderPage() }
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

    /** 把 song 设为「下一首播放」：插入到当前播放歌曲之后（或无播放则排末尾）。 */
    private fun playNextInQueue(song: Song) {
        val playing = PlayQueue.songs.getOrNull(PlayQueue.index)
        val queue = PlayQueue.songs.toMutableList()
        // Example: queue [A,B,C] with B playing. Choosing A removes it, leaving [B,C]; B is at 0,
        // so A goes to 1, giving [B,A,C]. B's index is then fixed to 0.
        queue.removeAll { it.id == song.id }                 // 已存在则先移除
        val insertAt = when {
            // With nothing playing, or the playing song no longer in the queue, the song goes to
            // the end.
            playing == null -> queue.size
            else -> queue.indexOfFirst { it.id == playing.id }.let { if (it < 0) queue.size else it + 1 }
        }
        queue.add(insertAt.coerceIn(0, queue.size), song)
        PlayQueue.songs = queue
        // Removing an earlier copy can shift the playing song, so its index is looked up again.
        if (playing != null) {                               // 重新定位播放中那首的 index
            val idx = queue.indexOfFirst { it.id == playing.id }
            if (idx >= 0) PlayQueue.index = idx
        }
        Toast.makeText(this, tr("已设置为下一首播放", "Set to play next"), Toast.LENGTH_SHORT).show()
    }

    /** 从列表永久移除本地歌曲（排除列表，不删手机文件）。 */
    private fun confirmRemoveSong(song: Song) {
        AlertDialog.Builder(this)
            .setTitle(tr("从列表移除", "Remove from list"))
            .setMessage(
                trf(
                    "将《%1\$s》从歌单移除，不会删除手机里的文件。重新扫描也不会再出现。",
                    "Remove “%1\$s” from the list? Files on your phone are untouched. It won't reappear after rescanning.",
                    song.title
                )
            )
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("移除", "Remove")) { _, _ ->
                ExcludeStore.add(this, song.uri)
                removeFromLibrary(setOf(song.id))
                Toast.makeText(this, tr("已从列表移除", "Removed from list"), Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /** 从本地库 + 播放队列移除指定 id，并持久化缓存。 */
    private fun removeFromLibrary(ids: Set<Long>) {
        if (ids.isEmpty()) return
        songs = songs.filterNot { it.id in ids }
        // The cache is saved right away so the next cold start does not show the song again.
        SongCache.save(this, songs)
        val playing = PlayQueue.songs.getOrNull(PlayQueue.index)
        val q = PlayQueue.songs.filterNot { it.id in ids }
        PlayQueue.songs = q
        // 按真实移除结果修正播放索引：当前歌没被删 → 定位回它；当前歌被删 → 钳到新队列。
        PlayQueue.index = when {
            playing == null -> 0
            playing.id !in ids -> q.indexOfFirst { it.id == playing.id }.coerceAtLeast(0)
            q.isEmpty() -> 0
            else -> PlayQueue.index.coerceAtMost(q.size - 1)
        }
        renderPage()
    }

    /**
     * 拉取“网络新歌”列表，转换为可播放的 Song。
     */
    private fun loadOnlineSongs() {
        // The flag is set before the request so updateEmptyState can show the loading text. A
        // failure leaves the previous onlineSongs in place.
        onlineLoading = true
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                // runCatching on the IO dispatcher turns any request error into a failed Result
                // instead of an exception.
                runCatching { Api.onlineSongs() }
            }
            onlineLoading = false
            res.onSuccess { list ->
                onlineSongs = list.map { s ->
                    val key = SongIO.onlineKey(s.id, s.trackId)
                    Song(
                        key.hashCode().toLong(),
                        key,
                        title = s.title.ifBlank { tr("网络新歌", "Online songs") },
                        artist = s.artist.ifBlank { tr("汽水音乐", "Qishui Music") },
                        durationMs = s.durationMs,
                        size = 0,
                        folder = SongAdapter.ONLINE_FOLDER,
                    )
                }
                // 若本地队列为空，则以网络歌曲作为初始播放队列（不影响已有本地队列）
                if (PlayQueue.songs.isEmpty() && onlineSongs.isNotEmpty()) {
                    PlayQueue.songs = onlineSongs
                    PlayQueue.index = 0
                }
            }
            // Runs after success or failure, so the loading text is cleared either way.
            renderPage()
        }
    }

    private fun showRecentDialog() {
        val recent = recentSongs()
        if (recent.isEmpty()) {
            Toast.makeText(this, tr("暂无最近播放", "No recent plays"), Toast.LENGTH_SHORT).show()
            return
        }
        val names = recent.map { "${it.title} · ${it.artist}" }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(tr("最近播放", "Recently played"))
            .setItems(names) { _, which -> playFromList(recent[which], PAGE_RECENT) }
            .setNegativeButton(tr("关闭", "Close"), null)
            .show()
    }

    /**
     * Converts dp to pixels by screen density and truncates: 46 dp at density 2.75 gives 126 px.
     */
    private fun dp(dp: Int) = (dp * resources.displayMetrics.density).toInt()

    private fun scanSongs() {
        lifecycleScope.launch {
            scanning = true
            // Shows the scanning text before the IO work starts.
            updateEmptyState()   // 立即提示"正在扫描"
            val uris = FolderStore.uris(this@MainActivity)
            val list = try {
                withContext(Dispatchers.IO) { scanFolders(uris) }
            } finally {
                // The finally block clears the flag even if the scan throws.
                scanning = false
            }
            // 应用排除列表，过滤掉用户移除的歌曲
            val excluded = ExcludeStore.uris(this@MainActivity)
            // Songs whose uri is on the exclude list are dropped, which keeps removed songs from
            // coming back.
            val filtered = if (excluded.isNotEmpty()) list.filterNot { it.uri in excluded } else list
            // An empty result does not replace an existing library, so cached songs stay shown
            // when a scan finds nothing. showEmptyPage runs only when there were no songs at all.
            if (filtered.isNotEmpty()) {
                songs = filtered
                SongCache.save(this@MainActivity, songs)
                // The scan seeds the queue only when it is empty, so an active queue is kept.
                if (PlayQueue.songs.isEmpty()) {
                    PlayQueue.songs = songs
                    PlayQueue.index = 0
                }
                renderPage()
            } else if (songs.isEmpty()) {
                showEmptyPage()
            }
        }
    }
}
