/*
 * Shows playlists in a RecyclerView. Clicks, the overflow menu and the song-count text are all
 * left to the three callbacks passed in. submit replaces the whole list.
 */
package top.norrafen.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import top.norrafen.player.data.Playlist
import top.norrafen.player.databinding.ItemPlaylistBinding

/** Adapter for the playlists page: one row per playlist. */
class PlaylistAdapter(
    private val onClick: (Playlist) -> Unit,
    private val onMenu: (Playlist, View) -> Unit,
    private val trackLabel: (Int) -> String
) : RecyclerView.Adapter<PlaylistAdapter.VH>() {

    private val items = ArrayList<Playlist>()

    fun submit(list: List<Playlist>) {
        items.clear()
        items.addAll(list)
        // No per-item difference is computed, so every row is rebound.
        notifyDataSetChanged()
    }

    class VH(val b: ItemPlaylistBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemPlaylistBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = items[position]
        holder.b.tvPlaylistName.text = p.name
        holder.b.tvPlaylistCount.text = trackLabel(p.songIds.size)
        // Listeners are set again on each bind because holders are recycled for other playlists;
        // each lambda captures this row's playlist.
        holder.b.root.setOnClickListener { onClick(p) }
        holder.b.btnPlaylistMore.setOnClickListener { onMenu(p, it) }
    }
}
