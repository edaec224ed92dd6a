/*
 * Shows one row per folder item, with its name and a count text built by the caller's countText;
 * tapping a row passes the item's key to onClick. Each call to submit replaces the whole list and
 * redraws every row.
 */
package top.norrafen.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import top.norrafen.player.R

/** Adapter for folder lists: one row per folder. */
class FolderAdapter(
    private val onClick: (String) -> Unit,
    private val countText: (Int) -> String
) : RecyclerView.Adapter<FolderAdapter.VH>() {

    /**
     * Only key is sent back on click; name and count are just displayed.
     */
    data class Item(val key: String, val name: String, val count: Int)

    private val items = ArrayList<Item>()

    fun submit(list: List<Item>) {
        /**
         * addAll copies the entries, so later changes to the caller's list do not reach the
         * adapter.
         */
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvFolderName)
        val count: TextView = view.findViewById(R.id.tvFolderCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_folder, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.count.text = countText(item.count)
        // The listener is reset on every bind, so a recycled row reports the key of the item it
        // now shows.
        holder.itemView.setOnClickListener { onClick(item.key) }
    }
}
