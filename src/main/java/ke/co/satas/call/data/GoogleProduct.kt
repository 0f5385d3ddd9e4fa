/*
 * One purchasable product and the KES credit it grants, read from snake-case JSON.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class GoogleProduct(
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("credit_kes") val creditKes: Double = 0.0,
    val label: String? = null,
)
