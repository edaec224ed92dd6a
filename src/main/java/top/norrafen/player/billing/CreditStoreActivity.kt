/*
 * Builds a code-only screen that shows the account's credit balance, lists Play products as
 * buttons and starts a purchase when one is tapped. onCreate must run first, because it assigns
 * the views and the billing repository that the other methods use. The balance is always read from
 * TokenStore.credits. It is redrawn when CloudBilling reports a change, and again on resume after
 * the account is re-fetched and after purchases are restored. Failures from loading, buying or
 * restoring put their message in the status line.
 */
package top.norrafen.player.billing

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.api.TokenStore
import top.norrafen.player.tr
import top.norrafen.player.trf
import top.norrafen.player.ui.applySystemBarInsets

class CreditStoreActivity : AppCompatActivity() {
    private lateinit var billing: PlayBillingRepository
    private lateinit var statusView: TextView
    private lateinit var productsView: LinearLayout
    private lateinit var balanceView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        // Converts dp to pixels, truncating: at density 2.75, 20.dp() gives 55.
        fun Int.dp(): Int = (this * dp).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 12.dp(), 20.dp(), 20.dp())
        }
        // The Back button is wrap-content wide (-2) and 48dp tall, and it closes this screen.
        root.addView(
            MaterialButton(this).apply {
                text = tr("返回", "Back")
                setOnClickListener { finish() }
            },
            LinearLayout.LayoutParams(-2, 48.dp()),
        )
        root.addView(
            TextView(this).apply {
                text = tr("购买积分", "Buy credits")
                textSize = 24f
            },
        )
        balanceView = TextView(this).apply {
            textSize = 16f
            setPadding(0, 12.dp(), 0, 12.dp())
        }
        root.addView(balanceView)
        statusView = TextView(this).apply {
            text = tr("正在读取 Play 商品…", "Loading Play products…")
            gravity = Gravity.CENTER
            setPadding(0, 8.dp(), 0, 16.dp())
        }
        root.addView(statusView)
        productsView = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Height 0 with weight 1 lets the scroll view fill the space left below the header. Only
        // the product list scrolls.
        root.addView(
            ScrollView(this).apply { addView(productsView) },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        setContentView(root)
        root.applySystemBarInsets()

        // billing must be assigned before loadProducts, which uses it without a check.
        billing = CloudBilling.billing(this)
        CloudBilling.observeBalance(this) { renderBalance() }
        renderBalance()
        loadProducts()
    }

    override fun onResume() {
        super.onResume()
        renderBalance()
        // The block runs only once billing is assigned. Balance updates run on the main thread,
        // and only the network call moves to IO.
        if (::billing.isInitialized) {
            lifecycleScope.launch {
                // A failed account fetch is swallowed, so the restore step still runs.
                withContext(Dispatchers.IO) { runCatching { Api.me() } }
                renderBalance()
                runCatching { billing.restorePurchases() }.onFailure {
                    statusView.text = it.message
                }
                renderBalance()
            }
        }
    }

    private fun renderBalance() {
        // Callers may run before onCreate has created the balance view, so this check skips them.
        if (::balanceView.isInitialized) {
            balanceView.text = trf("当前余额：%1\$d 积分", "Balance: %1\$d credits", TokenStore.credits)
        }
    }

    private fun loadProducts() {
        lifecycleScope.launch {
            try {
                val products = billing.loadProducts()
                // Old buttons are cleared before the empty check, so an empty result leaves no
                // stale products.
                productsView.removeAllViews()
                if (products.isEmpty()) {
                    statusView.text = tr("暂时没有可用商品", "No products are currently available")
                    return@launch
                }
                statusView.text = tr("购买由 Google Play 处理，积分保存到云端账号。", "Purchases are processed by Google Play and credits are stored with your cloud account.")
                products.forEach { product ->
                    val price = product.details.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
                    MaterialButton(this@CreditStoreActivity).apply {
                        // Shows name, credits and price, e.g. "Coins · 100 credits · $0.99".
                        text = trf("%1\$s · %2\$d 积分 · %3\$s", "%1\$s · %2\$d credits · %3\$s", product.details.name, product.credits, price)
                        setOnClickListener {
                            // Each tap launches its own coroutine, so repeated taps can start
                            // overlapping purchases.
                            lifecycleScope.launch {
                                runCatching { billing.purchase(product) }.onFailure {
                                    statusView.text = it.message
                                }
                            }
                        }
                    }.let { button ->
                        val params = LinearLayout.LayoutParams(-1, -2).apply {
                            topMargin = (8 * resources.displayMetrics.density).toInt()
                        }
                        productsView.addView(button, params)
                    }
                }
            } catch (e: Exception) {
                // A generic localized text is shown when the exception has no message.
                statusView.text = e.message ?: tr("读取商品失败", "Failed to load products")
            }
        }
    }
}
