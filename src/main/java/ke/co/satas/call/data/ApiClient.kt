/*
 * Builds one Retrofit ApiService lazily against BASE_URL. Its OkHttp client has an interceptor
 * that attaches the current authToken, and a TokenRefreshAuthenticator that is consulted on 401
 * responses. get() keeps the application context, never the caller's, and the other members rely
 * on get() having run at least once.
 */
package ke.co.satas.call.data

import android.content.Context
import android.util.Log
import ke.co.satas.call.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit [ApiService] for the whole app. Requests carry the access token as a Bearer header;
 * a 401 goes through [TokenRefreshAuthenticator].
 */
object ApiClient {

    /** The backend; the system property satas.api.base points it elsewhere. */
    val BASE_URL: String = System.getProperty("satas.api.base") ?: BuildConfig.API_BASE

    /**
     * Read afresh on every request, so setting or clearing it takes effect without rebuilding the
     * client; null sends no header.
     */
    @Volatile var authToken: String? = null

    @Volatile private var service: ApiService? = null

    fun get(context: Context): ApiService = service ?: synchronized(this) {
        // The second check inside the lock stops two first callers from both building a client.
        service ?: build(context.applicationContext).also { service = it }
    }

    private fun build(ctx: Context): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = authToken
                val req = if (token != null) {
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                } else chain.request()
                chain.proceed(req)
            }
            .authenticator(TokenRefreshAuthenticator(ctx))
            .build()
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** Sends the push token to the backend; failures are only logged. */
    suspend fun registerFcmToken(token: String) {
        // If get() has never run, service is null and the token is silently not sent.
        val svc = service ?: return
        try {
            svc.registerFcmToken(FcmTokenRequest(token))
        } catch (t: Throwable) {
            Log.w("ApiClient", "registerFcmToken failed: ${t.message}")
        }
    }
}
