package ke.co.satas.call.data

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Google Play Billing. Charges a top-up through Google, then sends the
 * purchase token to the server to be credited.
 */
class PlayBilling(
    private val context: Context,
    private val onResult: (PlayBillingResult) -> Unit,
) {
    /**
     * Runs on the main thread so that onResult calls from launched coroutines arrive there, and
     * the SupervisorJob keeps one failed redeem from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Every purchase update, including those that come from buy, goes through onPurchasesUpdated.
     * Pending purchases are enabled for one-time products, so PENDING states can be reported.
     */
    private val client = BillingClient
        .newBuilder(context)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
        )
        .build()

    /**
     * Returns at once when already connected. Otherwise it suspends until Google reports setup,
     * and it yields true only for an OK response code.
     */
    private suspend fun connect(): Boolean {
        if (client.isReady) return true
        val done = CompletableDeferred<Boolean>()
        client.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    done.complete(result.responseCode == BillingResponseCode.OK)
                }

                override fun onBillingServiceDisconnected() {
                    // A disconnect before setup finishes counts as a failed connection. A
                    // disconnect after a completed setup leaves the earlier result unchanged.
                    if (!done.isCompleted) done.complete(false)
                }
            },
        )
        return done.await()
    }

    /** The top-up products as Google Play priced them, in the given order. */
    suspend fun productDetails(productIds: List<String>): List<ProductDetails> {
        // Returns an empty list without querying when no ids are given or the connection fails, so
        // callers never see an error here.
        if (productIds.isEmpty() || !connect()) return emptyList()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIds.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(ProductType.INAPP)
                        .build()
                },
            ).build()
        val res = CompletableDeferred<List<ProductDetails>>()
        // The query's response code is not checked. The details list in the result is handed on as
        // it is.
        client.queryProductDetailsAsync(params) { _, result ->
            res.complete(result.productDetailsList)
        }
        val found = res.await()
        // Keep the order that was asked for, not Google's.
        return productIds.mapNotNull { id -> found.firstOrNull { it.productId == id } }
    }

    /** Open Google's payment sheet for one top-up. */
    fun buy(
        activity: Activity,
        details: ProductDetails,
        /** Passed to Google as the obfuscated account id. */
        accountId: String,
    ) {
        // Each flow carries exactly one product. The account id travels with the purchase that
        // comes out of it.
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build(),
                ),
            )
            .setObfuscatedAccountId(accountId)
            .build()
        val r = client.launchBillingFlow(activity, params)
        // Only a failure to open the sheet is reported here. What the user does on the sheet is
        // reported later through onPurchasesUpdated.
        if (r.responseCode != BillingResponseCode.OK) {
            onResult(
                PlayBillingResult.Failed(
                    "Google Play could not start the payment (${r.responseCode})",
                ),
            )
        }
    }

    /** Redeem every top-up Google still reports as purchased. */
    fun redeemUnfinished() {
        // Does nothing if the connection fails. Only PURCHASED items are redeemed, so PENDING ones
        // wait for a later call. Redeems run one after another in the same coroutine, each waiting
        // for the server.
        scope.launch {
            if (!connect()) return@launch
            val res = CompletableDeferred<List<Purchase>>()
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(),
            ) { _, purchases -> res.complete(purchases) }
            res.await()
                .filter { it.purchaseState == PurchaseState.PURCHASED }
                .forEach { redeem(it) }
        }
    }

    private fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        // A null purchase list with OK does nothing. Each PURCHASED item is redeemed in its own
        // coroutine. Pending is reported once for every pending purchase, and any other state is
        // ignored.
        when (result.responseCode) {
            BillingResponseCode.OK ->
                for (p in purchases ?: emptyList()) {
                    when (p.purchaseState) {
                        PurchaseState.PURCHASED -> scope.launch { redeem(p) }
                        PurchaseState.PENDING -> onResult(PlayBillingResult.Pending)
                        else -> {}
                    }
                }

            BillingResponseCode.USER_CANCELED -> onResult(PlayBillingResult.Cancelled)
            else ->
                onResult(
                    PlayBillingResult.Failed(
                        "Payment failed (${result.responseCode}): ${result.debugMessage}",
                    ),
                )
        }
    }

    private suspend fun redeem(p: Purchase) {
        // Only the first product of a purchase is sent. A purchase with no products is skipped
        // with no result reported.
        val productId = p.products.firstOrNull() ?: return
        val resp =
            try {
                // The network call runs on the IO dispatcher, and its result comes back on the
                // caller's context, which is Main from this class's scope.
                withContext(Dispatchers.IO) {
                    ApiClient.get(context).redeemGooglePurchase(
                        GooglePurchaseRequest(productId, p.purchaseToken),
                    )
                }
            } catch (e: Exception) {
                // The purchase is not consumed here, so redeemUnfinished can
                // pick it up again.
                Log.w("PlayBilling", "redeem failed: ${e.message}")
                onResult(
                    PlayBillingResult.Failed(
                        "No connection. Your top-up will be added when you are back online.",
                    ),
                )
                return
            }
        // A second try block covers reading the response, so an exception there is reported like a
        // connection failure.
        try {
            val body = resp.body()
            // Success needs both a successful status and a non-null body. A successful status with
            // an empty body falls through to Failed, because its code is not 409.
            if (resp.isSuccessful && body != null) {
                onResult(PlayBillingResult.Credited(body.creditedKes, body.balanceKes))
            } else if (resp.code() == 409) {
                // Reported as pending.
                onResult(PlayBillingResult.Pending)
            } else {
                onResult(
                    PlayBillingResult.Failed(
                        "Top-up not confirmed (${resp.code()}). It will be retried.",
                    ),
                )
            }
        } catch (e: Exception) {
            // Same as above.
            Log.w("PlayBilling", "redeem failed: ${e.message}")
            onResult(
                PlayBillingResult.Failed(
                    "No connection. Your top-up will be added when you are back online.",
                ),
            )
        }
    }

    /**
     * Ends the connection only when it is ready, so calling this before any connection, or twice,
     * does nothing.
     */
    fun close() {
        if (client.isReady) client.endConnection()
    }
}
