package ke.co.satas.call.screens

import android.content.Context
import ke.co.satas.call.data.ApiClient

suspend fun fetchBalance(context: Context): Double {
    val api = ApiClient.get(context)
    // A missing body or amount yields 0.0, so zero can also mean no data.
    return api.getBalance().body()?.amount ?: 0.0
}
