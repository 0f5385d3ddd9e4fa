package ke.co.satas.call.data

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Automatically refreshes the JWT access token when the server returns 401.
 *
 * How it works:
 *  1. Any HTTP response with code 401 triggers [authenticate].
 *  2. We read the refresh_token from SecureStore.
 *  3. We call the refresh endpoint using a plain OkHttpClient (no
 *     auth interceptor) to avoid an infinite loop.
 *  4. On success we store the new access_token and retry the original request
 *     with the fresh token. OkHttp handles the retry automatically. A 401 on
 *     that retry is passed on: the token is refreshed once per request.
 *  5. On failure (refresh token expired / invalid) we return null — OkHttp
 *     stops retrying and the 401 is passed on to the caller.
 *
 * Thread safety: a simple object-level lock prevents parallel refresh storms
 * when multiple requests fail simultaneously.
 */
internal class TokenRefreshAuthenticator(private val ctx: Context?) : Authenticator {

    private val refreshLock = Any()

    // Tracks when we last successfully refreshed — used to debounce parallel 401s
    @Volatile private var lastRefreshAt = 0L
    private val DEBOUNCE_MS = 1_000L

    /**
     * Returning null makes OkHttp give up and pass the 401 on. A returned request is sent in place
     * of the failed one.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // This 401 answers a retry this authenticator already made: a fresh token didn't cure it
        // (e.g. a wrong password), so pass it on rather than resend until OkHttp gives up.
        if (response.priorResponse != null) return null

        // ── Anti-storm guard: if another concurrent request already refreshed
        //    the token, re-dispatch immediately with the current (new) token ──
        val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        // The failed request carried a different token than the one now held, so another call
        // already refreshed. Resend with the current token without refreshing; when a failed refresh
        // cleared it there is none to send, so the 401 is passed on.
        if (sentToken != null && sentToken != ApiClient.authToken) {
            val current = ApiClient.authToken ?: return null
            return response.request.newBuilder()
                .header("Authorization", "Bearer $current")
                .build()
        }

        // Without a Context the stored refresh token cannot be read, so no recovery is tried.
        val context = ctx ?: return null

        // ── Refresh token not in storage — can't recover ───────────────────
        val refreshToken = SecureStore.getRefreshToken(context) ?: return null

        // One thread refreshes at a time; others wait here, then hit the debounce check.
        return synchronized(refreshLock) {
            // Check again inside the lock (another thread may have just refreshed)
            if (System.currentTimeMillis() - lastRefreshAt < DEBOUNCE_MS) {
                // A successful refresh under one second ago counts as covering this 401.
                return@synchronized response.request.newBuilder()
                    .header("Authorization", "Bearer ${ApiClient.authToken}")
                    .build()
            }

            val newAccess: String? = try {
                // Use a bare client with no auth interceptor — prevents the
                // refresh call itself from triggering another 401 → infinite loop
                val plain = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()

                val svc = Retrofit.Builder()
                    .baseUrl(ApiClient.BASE_URL)
                    .client(plain)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)

                // runBlocking bridges the suspend call into OkHttp's synchronous authenticate,
                // blocking this thread until the refresh returns.
                val resp = runBlocking {
                    svc.refreshToken(RefreshTokenRequest(refreshToken))
                }
                // A non-2xx reply or an empty body is treated as failure, like an exception.
                if (resp.isSuccessful) resp.body()?.accessToken else null
            } catch (t: Throwable) {
                Log.w("TokenRefreshAuthenticator", "refresh failed: ${t.message}")
                null
            }

            if (newAccess == null) {
                // Refresh token is invalid/expired — nothing more we can do silently.
                // Clear the in-memory token.
                ApiClient.authToken = null
                null
            } else {
                // Store new access token in memory and on disk
                ApiClient.authToken = newAccess
                SecureStore.saveToken(context, newAccess)
                // Set only after success, so a failed refresh never delays the next attempt.
                lastRefreshAt = System.currentTimeMillis()

                // Rebuild the original request with the new token
                response.request.newBuilder()
                    .header("Authorization", "Bearer $newAccess")
                    .build()
            }
        }
    }
}
