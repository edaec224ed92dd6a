package top.norrafen.player.ui

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import top.norrafen.player.databinding.ItemHomePageBinding

/**
 * Home pages: 最近 / 在线 / 歌单 / 文件夹 / 电脑 / 喜欢, each a list.
 * A page can be toggled empty with custom text instead of showing its list.
 */
class HomePagerAdapter(
    /** Which entities this pager shows, in order (pager index → entity). */
    private val pages: IntArray,
    private val recentAdapter: SongAdapter,
    private val onlineAdapter: SongAdapter,
    private val playlistAdapter: PlaylistAdapter,
    private val computerAdapter: FolderAdapter,
    private val folderAdapter: FolderAdapter,
    private val favoriteAdapter: SongAdapter,
    private val onNewPlaylist: () -> Unit
) : RecyclerView.Adapter<HomePagerAdapter.PageVH>() {

    /** A single page, keyed by its pager position. */
    class PageVH(private val binding: ItemHomePageBinding, val page: Int) : RecyclerView.ViewHolder(binding.root) {
        fun setEmpty(text: String?) {
            if (text == null) {
                binding.rvPage.visibility = View.VISIBLE
                binding.tvPageEmpty.visibility = View.GONE
            } else {
                binding.rvPage.visibility = View.GONE
                binding.tvPageEmpty.visibility = View.VISIBLE
                binding.tvPageEmpty.text = text
            }
        }
    }

    /** Holders keyed by pager position so setEmpty can update a page that is already shown. */
    private val holders = SparseArray<PageVH>()
    private val emptyTexts = SparseArray<String?>()

    override fun getItemCount() = pages.size

    /** Each position gets its own view type, so every page keeps its own holder. */
    override fun getItemViewType(position: Int) = position

    /** The pager position showing [page], or -1. */
    fun pageIndex(page: Int): Int = pages.indexOf(page)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageVH {
        val binding = ItemHomePageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // viewType equals the pager position, so this maps position to entity; an unknown entity
        // falls back to the recent list.
        val page = pages[viewType]
        binding.rvPage.layoutManager = LinearLayoutManager(parent.context)
        binding.rvPage.adapter = when (page) {
            PAGE_RECENT -> recentAdapter
            PAGE_PLAYLIST -> playlistAdapter
            PAGE_FOLDER -> folderAdapter
            PAGE_COMPUTER -> computerAdapter
            PAGE_FAV -> favoriteAdapter
            PAGE_ONLINE -> onlineAdapter
            else -> recentAdapter
        }
        // The new-playlist button exists only on the playlist page; other pages hide it.
        if (page == PAGE_PLAYLIST) {
            binding.btnNewPlaylist.visibility = View.VISIBLE
            binding.btnNewPlaylist.setOnClickListener { onNewPlaylist() }
        } else {
            binding.btnNewPlaylist.visibility = View.GONE
        }
        val vh = PageVH(binding, viewType)
        holders.put(viewType, vh)
        return vh
    }

    override fun onBindViewHolder(holder: PageVH, position: Int) {
        // Reapplies an empty text set while this page had no holder, so a recreated page shows the
        // latest state.
        holder.setEmpty(emptyTexts.get(holder.page))
    }

    override fun onViewRecycled(holder: PageVH) {
        // Removes the entry only if it is still this holder, so a newer holder for the same
        // position is not dropped.
        if (holders.get(holder.page) === holder) holders.remove(holder.page)
        super.onViewRecycled(holder)
    }

    /** Show an empty message for [page] (non-null) or return to the list (null). */
    fun setEmpty(page: Int, text: String?) {
        // Keyed by pager position, the same key holders and PageVH.page use, so pass a value from
        // pageIndex. Stored even when no holder exists, for the next bind.
        emptyTexts.put(page, text)
        holders.get(page)?.setEmpty(text)
    }

    companion object {
        const val PAGE_RECENT = 0
        const val PAGE_ONLINE = 1
        const val PAGE_PLAYLIST = 2
        const val PAGE_FOLDER = 3
        const val PAGE_FAV = 4
        const val PAGE_COMPUTER = 5
    }
}
