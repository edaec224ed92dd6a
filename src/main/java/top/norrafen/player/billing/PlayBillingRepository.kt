/*
 * Sells credit packs through Google Play Billing and has the server credit them. loadProducts
 * joins the server's configured product list with Play's product details, and purchase then opens
 * Play checkout for one of them. Play reports the checkout outcome to onPurchasesUpdated, which,
 * like restorePurchases, passes purchases to processPurchases. There the server verifies each
 * bought product, the balance callback runs, and the purchase is consumed. Callback-based client
 * calls are wrapped as suspending calls, one mutex guards connecting and another serializes
 * purchase handling, and close ends the connection.
 */
package top.norrafen.player.billing

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.api.ApiException
import top.norrafen.player.api.TokenStore
import top.norrafen.player.tr
import top.norrafen.player.trf

/**
 * onMessage receives every user-facing notice. onBalance is a var, so it can be replaced after
 * construction. It runs after each successful server verification.
 */
class PlayBillingRepository(
    private val activity: AppCompatActivity,
    private val onMessage: (String) -> Unit,
    var onBalance: () -> Unit
) : PurchasesUpdatedListener {
    /**
     * credits comes from the server's configuration, and details is what purchase hands to the
     * billing flow.
     */
    data class BillingProduct(
        val productId: String,
        val credits: Int,
        val details: ProductDetails
    )

    /**
     * The repository itself is the listener, so checkout results arrive at onPurchasesUpdated.
     * enablePendingPurchases lets PENDING purchases reach processPurchases.
     */
    private val client: BillingClient = BillingClient.newBuilder(activity)
        .enablePendingPurchases()
        .setListener(this)
        .build()
    private val connectionLock = Mutex()
    /**
     * Held for a whole processPurchases batch, so purchases delivered by the listener and by a
     * query are handled one batch at a time, not in parallel.
     */
    private val purchaseLock = Mutex()

    /**
     * Returns true only when this call opened a new connection and false when the client was
     * already ready. Callers use true to catch up on earlier purchases. Throws ApiException when
     * setup does not report OK.
     */
    private suspend fun requireConnection(): Boolean {
        if (client.isReady) return false
        return connectionLock.withLock {
            // Rechecks under the lock. A caller that waited while another coroutine connected
            // returns false instead of connecting again.
            if (client.isReady) return@withLock false
            val result = suspendCancellableCoroutine<BillingResult> { continuation ->
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        // The isActive check stops a late callback from resuming a continuation
                        // that was already cancelled.
                        if (continuation.isActive) continuation.resume(billingResult)
                    }

                    // Nothing happens on disconnect. The next requireConnection sees that isReady
                    // is false and connects again.
                    override fun onBillingServiceDisconnected() = Unit
                })
            }
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                throw ApiException(0, trf("无法连接 Google Play（%1\$d）", "Cannot connect to Google Play (%1\$d)", result.responseCode))
            }
            true
        }
    }

    suspend fun loadProducts(): List<BillingProduct> {
        // The server list is fetched on the IO dispatcher. Its order and credit values shape the
        // result.
        val configured = withContext(Dispatchers.IO) { Api.playProducts() }
        // On a fresh connection, any unconsumed purchases are verified before the product list is
        // built.
        if (requireConnection()) queryAndProcessPurchases()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                configured.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it.productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
            )
            .build()
        val (result, details) = suspendCancellableCoroutine<Pair<BillingResult, List<ProductDetails>>> { continuation ->
            client.queryProductDetailsAsync(params, object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(
                    billingResult: BillingResult,
                    productDetails: MutableList<ProductDetails>
                ) {
                    if (continuation.isActive) continuation.resume(billingResult to productDetails)
                }
            })
        }
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw ApiException(0, tr("读取 Play 商品失败，请稍后重试", "Failed to load Play products, please try again"))
        }
        // Products Play does not return are dropped. For example, if the server configures A (100
        // credits) and B (500 credits) and Play returns details only for B, the result is one
        // BillingProduct for B with 500 credits, in the server's order.
        val detailsById = details.associateBy { it.productId }
        return configured.mapNotNull { product ->
            detailsById[product.productId]?.let { BillingProduct(product.productId, product.credits, it) }
        }
    }

    suspend fun purchase(product: BillingProduct) {
        if (requireConnection()) queryAndProcessPurchases()
        val billingId = TokenStore.billingId
        if (!TokenStore.loggedIn || !TokenStore.googleLinked || billingId.isBlank()) {
            throw ApiException(0, tr("请先绑定 Google 账号", "Please link your Google account first"))
        }
        val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.details)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(detailsParams))
            .setObfuscatedAccountId(billingId)
            .build()
        // OK here only means the checkout sheet opened. The purchase outcome arrives later at
        // onPurchasesUpdated, so purchase returns before anything is bought.
        val result = client.launchBillingFlow(activity, flowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw ApiException(0, tr("无法打开 Play 付款页面", "Cannot open the Play checkout"))
        }
    }

    suspend fun restorePurchases() {
        // The return value is ignored, so the purchase query runs whether or not a new connection
        // was made.
        requireConnection()
        queryAndProcessPurchases()
    }

    private suspend fun queryAndProcessPurchases() {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val (result, purchases) = suspendCancellableCoroutine<Pair<BillingResult, List<Purchase>>> { continuation ->
            client.queryPurchasesAsync(params, object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(
                    billingResult: BillingResult,
                    purchases: MutableList<Purchase>
                ) {
                    if (continuation.isActive) continuation.resume(billingResult to purchases)
                }
            })
        }
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw ApiException(0, tr("恢复 Play 订单失败", "Failed to restore Play purchases"))
        }
        processPurchases(purchases)
    }

    /**
     * Runs on each checkout result. Only OK leads to processing, and every other code becomes a
     * message.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The listener cannot suspend, so processing is launched in the activity's
                // lifecycleScope and ends if the activity is destroyed. A null list becomes empty.
                activity.lifecycleScope.launch { processPurchases(purchases.orEmpty()) }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                onMessage(tr("已取消购买", "Purchase canceled"))
            }
            else -> {
                onMessage(trf("Play 购买失败（%1\$d）", "Play purchase failed (%1\$d)", result.responseCode))
            }
        }
    }

    private suspend fun processPurchases(purchases: List<Purchase>) {
        purchaseLock.withLock {
            for (purchase in purchases) {
                // States other than PURCHASED and PENDING match no branch and are skipped.
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        // Each product is verified on the server before the purchase is consumed.
                        for (productId in purchase.products) {
                            // The try covers both verification and consumption. An ApiException is
                            // shown as a message and the loop moves on to the next product.
                            // Consumption is skipped for that product, so the purchase stays
                            // unconsumed and a later query returns it again.
                            try {
                                val recharge = withContext(Dispatchers.IO) {
                                    Api.verifyPlayPurchase(productId, purchase.purchaseToken)
                                }
                                // onBalance runs even when the server reports the purchase as
                                // already credited, so a re-verification during restore still
                                // refreshes the balance. The credit message appears only for new
                                // credits.
                                onBalance()
                                if (!recharge.alreadyCredited) {
                                    onMessage(
                                        trf(
                                            "已到账 %1\$d 积分，余额 %2\$d",
                                            "%1\$d credits added; balance %2\$d",
                                            recharge.addedCredits,
                                            recharge.credits
                                        )
                                    )
                                }
                                // Consuming by purchase token completes the order on Play's side
                                // and lets the same product be bought again.
                                val consume = suspendCancellableCoroutine<BillingResult> { continuation ->
                                    client.consumeAsync(
                                        ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.purchaseToken)
                                            .build(),
                                        object : ConsumeResponseListener {
                                            override fun onConsumeResponse(
                                                billingResult: BillingResult,
                                                purchaseToken: String
                                            ) {
                                                if (continuation.isActive) {
                                                    continuation.resume(billingResult)
                                                }
                                            }
                                        }
                                    )
                                }
                                // A failed consume is only reported. The credits stay, and the
                                // still-unconsumed purchase is returned by the next query and
                                // verified again.
                                if (consume.responseCode != BillingClient.BillingResponseCode.OK) {
                                    onMessage(
                                        tr(
                                            "积分已到账，订单将在下次打开时自动补确认",
                                            "Credits were added; order confirmation will be retried next time"
                                        )
                                    )
                                }
                            } catch (error: ApiException) {
                                onMessage(error.message ?: tr("验单失败", "Purchase verification failed"))
                            }
                        }
                    }
                    // Pending payments are only announced. They are processed once a later update
                    // or query reports them as PURCHASED.
                    Purchase.PurchaseState.PENDING -> {
                        onMessage(
                            tr(
                                "订单等待付款，完成后会自动恢复",
                                "Payment is pending; the order will be restored when complete"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Ends the client connection. Call it when the owning activity is finished with billing.
     */
    fun close() {
        client.endConnection()
    }
}
