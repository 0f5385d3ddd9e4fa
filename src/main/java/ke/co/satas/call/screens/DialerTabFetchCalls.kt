/*
 * Fetches call history by calling getCalls(1, 30) and returns the raw Retrofit response, leaving
 * status and body checks to callers.
 */
package ke.co.satas.call.screens

import android.content.Context

import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.CallsResponse

import retrofit2.Response

internal suspend fun fetchCalls(context: Context): Response<CallsResponse> =
    ApiClient.get(context).getCalls(1, 30)
