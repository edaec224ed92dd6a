/*
 * Turns a song list into RecyclerView rows: an optional home header, group headers that can
 * collapse, and song rows. The submit methods set the source list and the mode, and the setters
 * change the tab, the query or the current song. Every change calls rebuild, which filters by the
 * query, groups by the effective tab, replaces rows and rebinds the whole list. Binding reads rows
 * by position. Clicking a group header flips its collapsed state and rebuilds. Header tab clicks
 * are only reported through onTabChange, so the owner must call setTab. Collapsed state is kept by
 * group name across rebuilds and submits.
 */
package top.norrafen.player.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import java.text.Collator
import java.util.Locale
import top.norrafen.player.R
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.Song
import top.norrafen.player.tr

/**
 * onClick fires for song rows and for recent cards in the header. onMenu also receives the more
 * button as an anchor view. onTabChange receives the tapped tab index, 0 to 3.
 */
class SongAdapter(
    private val onClick: (Song) -> Unit,
    private val onMenu: (Song, View) -> Unit,
    private val onHeaderBadge: () -> Unit,
    private val onTabChange: (Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * type decides which fields are filled: song rows carry song, and group rows carry the display
     * text in group plus the raw name in groupKey, which keys the collapse state.
     */
    private class Row(
        val type: Int,
        val song: Song? = null,
        val group: String = "",
        val groupKey: String = "",
    )

    /**
     * The TAB values double as indexes into the four tab view arrays of HomeVH, so their order
     * must match those arrays.
     */
    companion object {
        const val TAB_ALL = 0
        const val TAB_ARTIST = 1
        const val TAB_ALBUM = 2
        const val TAB_FOLDER = 3

        /**
         * These are returned from getItemViewType; any value other than HOME or GROUP is created
         * and bound as a song row.
         */
        private const val TYPE_HOME = 0
        private const val TYPE_GROUP = 1
        private const val TYPE_SONG = 2

        /** 网络歌曲所属的虚拟文件夹名。 */
        const val ONLINE_FOLDER = "网络歌曲"
    }

    /**
     * allSongs is the unfiltered source; rows is always derived from it by rebuild and is what
     * positions refer to.
     */
    private var allSongs: List<Song> = emptyList()
    private var recentSongs: List<Song> = emptyList()
    private var rows: List<Row> = emptyList()
    private var currentId: Long? = null
    /**
     * tab only applies in home mode; outside home mode fixedGroup chooses the grouping instead.
     */
    private var tab = TAB_ALL
    private var query = ""
    private var homeMode = true
    private var fixedGroup = TAB_ALL
    /**
     * One map serves every tab, so an artist and an album with the same name share one collapsed
     * state. Submits never clear it.
     */
    private val collapsed = HashMap<String, Boolean>()

    /**
     * Keeps the current tab and query; only the data, the recent list and the mode are replaced.
     */
    fun submitHome(songs: List<Song>, recent: List<Song>, currentId: Long?) {
        allSongs = songs
        recentSongs = recent
        this.currentId = currentId
        homeMode = true
        fixedGroup = TAB_ALL
        rebuild()
    }

    /**
     * recentSongs is left untouched here, because the home header is never shown outside home
     * mode.
     */
    fun submitFlat(songs: List<Song>, currentId: Long?) {
        allSongs = songs
        this.currentId = currentId
        homeMode = false
        fixedGroup = TAB_ALL
        rebuild()
    }

    /**
     * group is expected to be one of the TAB constants; any other value falls through to a flat
     * list.
     */
    fun submitGrouped(songs: List<Song>, currentId: Long?, group: Int) {
        allSongs = songs
        this.currentId = currentId
        homeMode = false
        fixedGroup = group
        rebuild()
    }

    /**
     * The equality check avoids a full rebind when the same tab is chosen again.
     */
    fun setTab(newTab: Int) {
        if (tab == newTab) return
        tab = newTab
        rebuild()
    }

    fun setQuery(q: String) {
        if (query == q) return
        query = q
        rebuild()
    }

    /**
     * Moving the highlight rebuilds and rebinds every row, not just the old and new current rows.
     */
    fun setCurrentId(id: Long?) {
        if (currentId == id) return
        currentId = id
        rebuild()
    }

    fun refresh() = rebuild()

    /**
     * Songs hidden inside collapsed groups are left out, and the order follows the display.
     */
    fun visibleSongs(): List<Song> =
        rows.filter { it.type == TYPE_SONG }.mapNotNull { it.song }

    private fun rebuild() {
        // Matching ignores case and looks for a substring in title, artist, album or folder; for
        // example, the query " rock " is trimmed and matches the album "Rock Hits".
        val filtered = if (query.isBlank()) {
            allSongs
        } else {
            val q = query.trim().lowercase()
            allSongs.filter {
                it.title.lowercase().contains(q) ||
                    it.artist.lowercase().contains(q) ||
                    it.album.lowercase().contains(q) ||
                    it.folder.lowercase().contains(q)
            }
        }

        val newRows = ArrayList<Row>()
        // A non-blank query hides the header, which shifts every later position by one.
        if (homeMode && query.isBlank()) {
            newRows.add(Row(TYPE_HOME))
        }

        val effectiveTab = if (homeMode) tab else fixedGroup
        when (effectiveTab) {
            TAB_ARTIST -> appendGroups(newRows, filtered, tr("未知艺术家", "Unknown artist")) { it.artist }
            TAB_ALBUM -> appendGroups(newRows, filtered, tr("未知专辑", "Unknown album")) { it.album }
            TAB_FOLDER -> appendGroups(
                newRows,
                filtered,
                tr("未知目录", "Unknown folder"),
                defaultCollapsed = true,
                pinFirst = ONLINE_FOLDER,
            ) { it.folder }
            else -> {
                // The flat list keeps the input order without sorting.
                filtered.forEach { song ->
                    newRows.add(Row(TYPE_SONG, song = song))
                }
            }
        }

        rows = newRows
        // There is no diffing, so each change redraws all visible rows.
        notifyDataSetChanged()
    }

    private fun appendGroups(
        out: MutableList<Row>,
        list: List<Song>,
        unknownText: String,
        defaultCollapsed: Boolean = false,
        pinFirst: String? = null,
        key: (Song) -> String,
    ) {
        // Insertion order keeps songs in input order inside each group. Blank keys all land in the
        // single unknownText group.
        val map = LinkedHashMap<String, MutableList<Song>>()
        list.forEach { song ->
            val k = key(song).ifBlank { unknownText }
            map.getOrPut(k) { ArrayList() }.add(song)
        }
        // pinFirst 分组固定放在首位，其余分组按当前区域的排序规则排列。
        val collator = Collator.getInstance(Locale.getDefault())
        // With pinFirst "网络歌曲", that group sorts before "Alpha"; every other pair is ordered by
        // the collator of the default locale.
        val groups = map.entries.sortedWith { a, b ->
            val pa = if (a.key == pinFirst) 0 else 1
            val pb = if (b.key == pinFirst) 0 else 1
            if (pa != pb) pa - pb else collator.compare(a.key, b.key)
        }
        groups.forEach { (g, songs) ->
            val isCollapsed = collapsed.getOrPut(g) { defaultCollapsed && g != pinFirst }
            val arrow = if (isCollapsed) "▸" else "▾"
            out.add(
                Row(
                    TYPE_GROUP,
                    group = "$arrow ${groupTitle(g)} · ${songs.size} ${tr("首", "tracks")}",
                    groupKey = g,
                ),
            )
            if (!isCollapsed) {
                songs.forEach { song ->
                    out.add(Row(TYPE_SONG, song = song))
                }
            }
        }
    }

    /** 分组标题：本地化"网络歌曲"；其余名称原样显示。 */
    private fun groupTitle(key: String): String =
        if (key == ONLINE_FOLDER) tr("网络歌曲", "Online songs") else key

    /**
     * A key missing from the map counts as expanded. In practice appendGroups has already stored
     * one for every header that is shown.
     */
    private fun toggleGroup(key: String) {
        collapsed[key] = !(collapsed[key] ?: false)
        rebuild()
    }

    override fun getItemViewType(position: Int): Int = rows[position].type

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HOME -> {
                val v = inflater.inflate(R.layout.item_home_header, parent, false)
                HomeVH(v)
            }
            TYPE_GROUP -> {
                val v = inflater.inflate(R.layout.item_group_header, parent, false)
                GroupVH(v)
            }
            else -> {
                val v = inflater.inflate(R.layout.item_song, parent, false)
                SongVH(v)
            }
        }
    }

    /**
     * The click lambda captures this row's groupKey, so a recycled header gets a fresh listener on
     * each bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            TYPE_HOME -> bindHome(holder as HomeVH)
            TYPE_GROUP -> {
                val gvh = holder as GroupVH
                gvh.title.text = row.group
                holder.itemView.setOnClickListener { toggleGroup(row.groupKey) }
            }
            else -> bindSong(holder as SongVH, row.song!!)
        }
    }

    private fun bindHome(holder: HomeVH) {
        val context = holder.itemView.context

        // The header has three recent slots; slots beyond the recent list are hidden with GONE so
        // they take no space.
        for (i in 0 until 3) {
            val song = recentSongs.getOrNull(i)
            val card = holder.cards[i]
            if (song == null) {
                card.visibility = View.GONE
                continue
            }
            card.visibility = View.VISIBLE
            holder.titles[i].text = song.title
            holder.artists[i].text = song.artist
            // 88 dp is converted to pixels by the dp helper below before it is passed as the cover
            // size.
            CoverLoader.load(holder.covers[i], song.albumId, card.dp(88), song.id)
            card.setOnClickListener { onClick(song) }
        }

        holder.btnMoreRecent.setOnClickListener { onHeaderBadge() }

        val accent = ContextCompat.getColor(context, R.color.p_accent)
        val inactive = ContextCompat.getColor(context, R.color.p_ink3)
        // The index i lines up with the TAB constants, so the tab whose index equals tab is drawn
        // in the accent color, in bold and with its indicator; the rest use INVISIBLE, which keeps
        // the layout stable.
        for (i in 0 until 4) {
            val selected = i == tab
            holder.tabTexts[i].setTextColor(if (selected) accent else inactive)
            holder.tabTexts[i].setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            holder.indicators[i].visibility = if (selected) View.VISIBLE else View.INVISIBLE
            // This only reports the index; the highlight changes after the owner calls setTab and
            // rebuild runs.
            holder.tabAreas[i].setOnClickListener { onTabChange(i) }
        }
    }

    private fun bindSong(holder: SongVH, song: Song) {
        val context = holder.itemView.context
        val isCurrent = song.id == currentId

        val lrcLabel = tr("(词)", "(LRC)")
        // When cached lyrics exist, the label is appended, and the span runs from the end of the
        // title to the end of the text, so only the label is drawn in the muted color.
        val displayTitle = if (LyricsCache.load(context, song) != null) {
            SpannableString(song.title + lrcLabel).apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.p_ink3)),
                    song.title.length,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        } else {
            song.title
        }
        holder.title.text = displayTitle
        holder.subtitle.text = song.artist
        holder.duration.text = fmt(song.durationMs)
        CoverLoader.load(holder.cover, song.albumId, holder.itemView.dp(42), song.id)

        val accent = ContextCompat.getColor(context, R.color.p_accent)
        val accentSoft = ContextCompat.getColor(context, R.color.p_accent_soft)
        val ink = ContextCompat.getColor(context, R.color.p_ink)
        val line = ContextCompat.getColor(context, R.color.p_line)

        holder.title.setTextColor(if (isCurrent) accent else ink)
        holder.title.setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)

        // Both branches set the background and stroke, so a recycled view never keeps the
        // highlight of a former current song.
        if (isCurrent) {
            holder.rootCard.setCardBackgroundColor(accentSoft)
            holder.rootCard.strokeWidth = 1
            holder.rootCard.setStrokeColor(ColorStateList.valueOf(line))
        } else {
            holder.rootCard.setCardBackgroundColor(Color.TRANSPARENT)
            holder.rootCard.strokeWidth = 0
        }

        holder.itemView.setOnClickListener { onClick(song) }
        holder.more.setOnClickListener { onMenu(song, holder.more) }
    }

    /**
     * Converts dp to pixels with the screen density and truncates: 42 dp at density 2.75 gives
     * 115.
     */
    private fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Zero or negative durations show "--:--". Otherwise 185000 ms gives 185 s and "03:05".
     * Minutes are not split into hours, so 3725000 ms shows "62:05".
     */
    private fun fmt(ms: Long): String {
        if (ms <= 0) return "--:--"
        val sec = ms / 1000
        return String.format("%02d:%02d", sec / 60, sec % 60)
    }

    /**
     * Each array's order must match the slot or tab index used in bindHome; the tab arrays follow
     * the TAB constants.
     */
    inner class HomeVH(view: View) : RecyclerView.ViewHolder(view) {
        val btnMoreRecent: TextView = view.findViewById(R.id.btnMoreRecent)
        val cards = arrayOf<View>(
            view.findViewById(R.id.recentCard1),
            view.findViewById(R.id.recentCard2),
            view.findViewById(R.id.recentCard3),
        )
        val covers = arrayOf<ImageView>(
            view.findViewById(R.id.ivRecent1),
            view.findViewById(R.id.ivRecent2),
            view.findViewById(R.id.ivRecent3),
        )
        val titles = arrayOf<TextView>(
            view.findViewById(R.id.tvRecent1Title),
            view.findViewById(R.id.tvRecent2Title),
            view.findViewById(R.id.tvRecent3Title),
        )
        val artists = arrayOf<TextView>(
            view.findViewById(R.id.tvRecent1Artist),
            view.findViewById(R.id.tvRecent2Artist),
            view.findViewById(R.id.tvRecent3Artist),
        )
        val tabTexts = arrayOf<TextView>(
            view.findViewById(R.id.tvTabAll),
            view.findViewById(R.id.tvTabArtist),
            view.findViewById(R.id.tvTabAlbum),
            view.findViewById(R.id.tvTabFolder),
        )
        val indicators = arrayOf<View>(
            view.findViewById(R.id.indAll),
            view.findViewById(R.id.indArtist),
            view.findViewById(R.id.indAlbum),
            view.findViewById(R.id.indFolder),
        )
        val tabAreas = arrayOf<View>(
            view.findViewById(R.id.tabAll),
            view.findViewById(R.id.tabArtist),
            view.findViewById(R.id.tabAlbum),
            view.findViewById(R.id.tabFolder),
        )
    }

    inner class GroupVH(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvGroupTitle)
    }

    /**
     * rootCard must be a MaterialCardView in item_song, since bindSong sets its background and
     * stroke.
     */
    inner class SongVH(view: View) : RecyclerView.ViewHolder(view) {
        val rootCard: MaterialCardView = view.findViewById(R.id.rootCard)
        val cover: ImageView = view.findViewById(R.id.ivCover)
        val title: TextView = view.findViewById(R.id.tvTitle)
        val subtitle: TextView = view.findViewById(R.id.tvSubtitle)
        val duration: TextView = view.findViewById(R.id.tvDuration)
        val more: View = view.findViewById(R.id.btnMore)
    }
}
