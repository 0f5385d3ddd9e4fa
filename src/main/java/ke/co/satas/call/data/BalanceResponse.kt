/*
 * Wallet balance; amount prefers balance_kes, then balance, else 0.0.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class BalanceResponse(
    @SerializedName("balance_kes")
    val balanceKes: Double? = null,

    val balance: Double? = null,

    val currency: String = "KES",
) {
    val amount: Double get() = balanceKes ?: balance ?: 0.0
}
