// Stand-in for the Google Play Store app's in-app billing service (package com.android.vending), which no
// Robolectric device has. Tests install it; it then answers the Play Billing Library's binder calls from the products
// it was given and the purchases made through it, and plays the store's payment sheet. Payments stay unpaid: the
// sheet is cancelled unless a test's own call sets paymentsAllowed.
package ke.co.satas.call.play

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import com.android.billingclient.api.ProxyBillingActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayStoreStandIn private constructor(private val context: Context, private val prices: Map<String, Pair<String, Double>>) {
    /** Whether the payment sheet takes the payment; otherwise the user is taken to have cancelled it. */
    @Volatile var paymentsAllowed = false
    /** Purchases as the store reports them (JSON), oldest first; nothing is ever consumed here. */
    val purchases = mutableListOf<String>()
    private var sheet: String? = null // product id of the open payment sheet

    private val service = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface(DESCRIPTOR)
            data.readInt() // API version
            data.readString() // package name
            // The reply takes no account of the product type asked about. Any transaction code not
            // handled here, such as consume or acknowledge, is answered with
            // FEATURE_NOT_SUPPORTED, where the real store carries it out.
            val out = when (code) {
                IS_BILLING_SUPPORTED, IS_BILLING_SUPPORTED_EXTRA -> { reply!!.writeNoException(); reply.writeInt(OK); return true }
                GET_SKU_DETAILS_EXTRA -> {
                    // The type is read and dropped, so subscription queries get the same in-app
                    // details.
                    data.readString() // product type
                    val ids = readBundle(data)?.getStringArrayList("ITEM_ID_LIST").orEmpty()
                    Bundle().apply {
                        putInt(RESPONSE_CODE, OK)
                        putStringArrayList("DETAILS_LIST", ArrayList(ids.mapNotNull { details(it) }))
                    }
                }
                GET_BUY_INTENT_EXTRA -> {
                    // Only the product id is read. The type and the extra parameters that follow
                    // are ignored, unlike the real store, which honours them.
                    val productId = data.readString()!!
                    if (productId !in prices) Bundle().apply { putInt(RESPONSE_CODE, ITEM_UNAVAILABLE) }
                    else Bundle().apply {
                        sheet = productId
                        putInt(RESPONSE_CODE, OK)
                        putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                            Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE), PendingIntent.FLAG_IMMUTABLE))
                    }
                }
                GET_PURCHASES_EXTRA -> Bundle().apply {
                    putInt(RESPONSE_CODE, OK)
                    val owned = synchronized(purchases) { ArrayList(purchases) }
                    putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(owned.map { JSONObject(it).getString("productId") }))
                    putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned)
                    putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(owned.map { "" }))
                }
                else -> Bundle().apply { putInt(RESPONSE_CODE, FEATURE_NOT_SUPPORTED) }
            }
            reply!!.writeNoException()
            reply.writeInt(1)
            out.writeToParcel(reply, 0)
            return true
        }
    }

    private fun readBundle(p: Parcel): Bundle? = if (p.readInt() != 0) Bundle.CREATOR.createFromParcel(p) else null

    private fun details(id: String): String? = prices[id]?.let { (name, kes) ->
        JSONObject().put("productId", id).put("type", "inapp").put("name", name).put("title", name)
            .put("oneTimePurchaseOfferDetails", JSONObject().put("priceAmountMicros", (kes * 1_000_000).toLong())
                .put("priceCurrencyCode", "KES").put("formattedPrice", "KES %,.2f".format(kes))).toString()
    }

    /**
     * Plays the payment sheet that the app's last launchBillingFlow opened from [activity]: the library's proxy
     * activity is started and given the sheet's answer, a purchase only when payments are allowed.
     */
    fun finishPaymentSheet(activity: Activity) {
        val started = shadowOf(activity).nextStartedActivity
        check(started?.component?.className == ProxyBillingActivity::class.java.name) { "no payment sheet was opened" }
        val productId = checkNotNull(sheet) { "no payment sheet was opened" }
        sheet = null
        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, started).create().get()
        val answer = Intent()
        if (paymentsAllowed) {
            // The order id follows a fixed counter pattern. The real store issues its own unique
            // ids.
            val purchase = JSONObject().put("orderId", "GPA.0000-${purchases.size + 1}").put("packageName", context.packageName)
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-$productId-${System.nanoTime()}").put("quantity", 1)
                .put("acknowledged", false).toString()
            synchronized(purchases) { purchases += purchase }
            answer.putExtra(RESPONSE_CODE, OK)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", arrayListOf(purchase))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", arrayListOf(""))
        } else answer.putExtra(RESPONSE_CODE, USER_CANCELED)
        shadowOf(proxy).callOnActivityResult(100, if (paymentsAllowed) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer)
    }

    companion object {
        private const val PACKAGE = "com.android.vending"
        private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
        private const val RESPONSE_CODE = "RESPONSE_CODE"
        private const val OK = 0
        private const val USER_CANCELED = 1
        private const val ITEM_UNAVAILABLE = 4
        private const val FEATURE_NOT_SUPPORTED = -2
        // Transaction codes of the in-app billing service's binder interface.
        private const val IS_BILLING_SUPPORTED = 1
        private const val GET_BUY_INTENT_EXTRA = 8
        private const val IS_BILLING_SUPPORTED_EXTRA = 10
        private const val GET_PURCHASES_EXTRA = 11
        private const val GET_SKU_DETAILS_EXTRA = 901

        /** Puts the store on this device, selling [prices] (product id to name and price in KES). */
        fun install(context: Context, prices: Map<String, Pair<String, Double>>): PlayStoreStandIn {
            val store = PlayStoreStandIn(context, prices)
            val bind = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE)
            val component = ComponentName(PACKAGE, "$PACKAGE.billing.InAppBillingService")
            shadowOf(context.packageManager).addResolveInfoForIntent(bind, ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = PACKAGE; name = component.className }
            })
            shadowOf(context.applicationContext as android.app.Application)
                .setComponentNameAndServiceForBindServiceForIntent(Intent(bind).setComponent(component), component, store.service)
            return store
        }
    }
}
