/*
 * Balance lookups through ApiClient: fetchBalanceKes returns only the amount, or 0.0 when the
 * response has no body; fetchBalance returns the whole Response.
 */
package ke.co.satas.call.screens

import android.content.Context
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.BalanceResponse
import retrofit2.Response

suspend fun fetchBalanceKes(context: Context): Double {
    val api = ApiClient.get(context)
    return api.getBalance().body()?.amount ?: 0.0
}

suspend fun fetchBalance(context: Context): Response<BalanceResponse> {
    val api = ApiClient.get(context)
    return api.getBalance()
}
