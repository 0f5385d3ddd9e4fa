/*
 * Purchase result giving the KES credited, a duplicate flag, and a balance that may be absent.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class GooglePurchaseResponse(
    @SerializedName("credited_kes") val creditedKes: Double = 0.0,
    val duplicate: Boolean = false,
    @SerializedName("balance_kes") val balanceKes: Double? = null,
)
