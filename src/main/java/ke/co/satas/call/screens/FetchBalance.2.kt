package ke.co.satas.call.screens

import android.content.Context
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.BalanceResponse
import retrofit2.Response

suspend fun fetchBalance(context: Context): Response<BalanceResponse> {
    val api = ApiClient.get(context)
    // Callers must check isSuccessful, since HTTP errors come back without throwing.
    return api.getBalance()
}
