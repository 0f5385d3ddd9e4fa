/*
 * Request body pairing a product ID with its purchase token, in snake-case JSON.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class GooglePurchaseRequest(
    @SerializedName("product_id") val productId: String,
    @SerializedName("purchase_token") val purchaseToken: String,
)
