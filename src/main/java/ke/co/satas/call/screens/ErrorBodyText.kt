/*
 * Reads a failed auth response's error body as text on the IO dispatcher, returning empty text
 * when there is no body.
 */
package ke.co.satas.call.screens

import ke.co.satas.call.data.AuthResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

internal suspend fun errorBodyText(resp: Response<AuthResponse>): String {
    return withContext(Dispatchers.IO) { resp.errorBody()?.string() }.orEmpty()
}
