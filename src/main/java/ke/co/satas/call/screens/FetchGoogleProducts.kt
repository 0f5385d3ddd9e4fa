/*
 * Suspends while asking the API client built from this context for Google products.
 */
package ke.co.satas.call.screens

import android.content.Context
import ke.co.satas.call.data.ApiClient

suspend fun fetchGoogleProducts(context: Context) = ApiClient.get(context).getGoogleProducts()
