/*
 * Fetches rates through the API client for this context and returns the raw Retrofit response.
 */
package ke.co.satas.call.screens

import android.content.Context
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.RatesResponse
import retrofit2.Response

suspend fun fetchRates(context: Context): Response<RatesResponse> {
    val api = ApiClient.get(context)
    // Callers must check isSuccessful and the body, since Retrofit does not throw on non-2xx
    // responses.
    return api.getRates()
}
