package top.norrafen.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.api.ApiException
import top.norrafen.player.api.CreditRecord
import top.norrafen.player.databinding.ActivityCreditHistoryBinding
import top.norrafen.player.databinding.ItemCreditRecordBinding
import top.norrafen.player.ui.applySystemBarInsets

/** 积分记录：账号积分的增减流水。 */
class CreditHistoryActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before load() runs, since load and showEmpty touch its views.
     */
    private lateinit var binding: ActivityCreditHistoryBinding
    /**
     * Inner adapter, so it can call kindLabel and getColor/getString on this activity.
     */
    private val adapter = RecordAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreditHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.rvRecords.layoutManager = LinearLayoutManager(this)
        binding.rvRecords.adapter = adapter
        load()
    }

    private fun load() {
        // Hides the empty/error text while the request is in flight; showEmpty decides its
        // visibility once a result or failure arrives.
        binding.tvEmpty.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // The network call runs on the IO dispatcher, and the coroutine resumes on the
                // main thread before touching the adapter; lifecycleScope cancels it if the
                // activity is destroyed.
                val list = withContext(Dispatchers.IO) { Api.creditHistory() }
                adapter.submit(list)
                showEmpty(list.isEmpty(), getString(R.string.credit_history_empty))
            } catch (e: ApiException) {
                // A 401 closes the screen without showing an error; only ApiException is caught
                // here, so other exceptions are not handled.
                if (e.status == 401) {
                    finish()
                    return@launch
                }
                // Clears any rows from an earlier load so they don't sit next to the failure text.
                adapter.submit(emptyList())
                showEmpty(true, getString(R.string.credit_history_failed, e.message))
            }
        }
    }

    private fun showEmpty(empty: Boolean, text: String) {
        binding.tvEmpty.text = text
        binding.tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
    }

    /**
     * Any kind not listed, including an empty string, gets the adjustment label.
     */
    private fun kindLabel(kind: String): String = when (kind) {
        "purchase" -> getString(R.string.ch_purchase)
        "cover" -> getString(R.string.ch_cover)
        "lyric" -> getString(R.string.ch_lyric)
        "refund" -> getString(R.string.ch_refund)
        "consume" -> getString(R.string.ch_consume)
        else -> getString(R.string.ch_adjust)
    }

    private inner class RecordAdapter : RecyclerView.Adapter<RecordAdapter.Holder>() {
        private val items = mutableListOf<CreditRecord>()
        /**
         * One formatter per adapter, used only while binding rows on the main thread.
         */
        private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

        fun submit(list: List<CreditRecord>) {
            // Replaces the whole list and redraws every row.
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val b = ItemCreditRecordBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return Holder(b)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val r = items[position]
            // Purchase rows always use the kind label as the title even when detail is set; other
            // kinds prefer the detail and then show the kind as a secondary "· label" in tvKind.
            val showDetail = r.detail.isNotBlank() && r.kind != "purchase"
            holder.b.tvTitle.text = if (showDetail) r.detail else kindLabel(r.kind)
            // createdAt is in seconds. For example, 1700000000.5 becomes 1700000000500 ms.
            holder.b.tvTime.text = timeFormat.format(Date((r.createdAt * 1000).toLong()))
            holder.b.tvKind.text = if (showDetail) "· ${kindLabel(r.kind)}" else ""
            // Only gains get an explicit plus; negatives already carry their minus. For example, 5
            // shows "+5", -3 shows "-3" and 0 shows "0".
            holder.b.tvDelta.text = if (r.delta > 0) "+${r.delta}" else r.delta.toString()
            holder.b.tvDelta.setTextColor(
                getColor(if (r.delta > 0) R.color.p_accent else R.color.p_ink))
            // Shows the account balance after this record was applied.
            holder.b.tvBalance.text = getString(R.string.ch_balance, r.balanceAfter)
        }

        override fun getItemCount() = items.size

        inner class Holder(val b: ItemCreditRecordBinding) : RecyclerView.ViewHolder(b.root)
    }
}
