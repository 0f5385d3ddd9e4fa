package ke.co.satas.call.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Centralised secure storage for:
 *  - JWT auth token
 *  - refresh token
 *  - SIP password
 *
 * Uses Jetpack Security's EncryptedSharedPreferences backed by
 * Android Keystore. Falls back to plain SharedPreferences if the
 * encrypted store cannot be initialised.
 */
object SecureStore {

    private const val FILE            = "satas_secrets"
    private const val K_TOKEN         = "auth_token"
    private const val K_SIP_PASSWORD  = "sip_password"
    private const val K_REFRESH_TOKEN = "refresh_token"

    /**
     * Volatile so the unlocked read in get sees a store set by another thread.
     */
    @Volatile private var prefs: SharedPreferences? = null

    /**
     * Double-checked locking. The first read skips the lock once the store exists. The second
     * read, inside the lock, stops two threads from both creating it.
     */
    private fun get(ctx: Context): SharedPreferences {
        prefs?.let { return it }
        synchronized(this) {
            prefs?.let { return it }
            // If EncryptedSharedPreferences fails to initialise, log it and
            // fall back to plain prefs so the app keeps working.
            return try {
                EncryptedSharedPreferences.create(
                    ctx,
                    FILE,
                    MasterKey.Builder(ctx)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                ).also { prefs = it }
            } catch (t: Throwable) {
                Log.e("SecureStore",
                    "EncryptedSharedPreferences init failed: ${t.message}", t)
                // The fallback uses a separate file name, so it never opens the encrypted file as
                // plain. Values saved in one store are not visible in the other.
                ctx.getSharedPreferences(FILE + "_plain", Context.MODE_PRIVATE)
                    .also { prefs = it }
            }
        }
    }

    // ── Token ─────────────────────────────────────────────────────────────
    fun saveToken(ctx: Context, token: String) =
        get(ctx).edit().putString(K_TOKEN, token).apply()

    fun getToken(ctx: Context): String? =
        get(ctx).getString(K_TOKEN, null)

    // ── SIP Password ──────────────────────────────────────────────────────
    fun saveSipPassword(ctx: Context, password: String) =
        get(ctx).edit().putString(K_SIP_PASSWORD, password).apply()

    fun getSipPassword(ctx: Context): String? =
        get(ctx).getString(K_SIP_PASSWORD, null)

    // ── Refresh Token ─────────────────────────────────────────────────────
    fun saveRefreshToken(ctx: Context, token: String) =
        get(ctx).edit().putString(K_REFRESH_TOKEN, token).apply()

    fun getRefreshToken(ctx: Context): String? =
        get(ctx).getString(K_REFRESH_TOKEN, null)

    /**
     * commit writes synchronously, so both tokens are gone before this returns. The SIP password
     * is kept; clear removes everything.
     */
    fun clearTokens(ctx: Context) {
        get(ctx).edit()
            .remove(K_TOKEN)
            .remove(K_REFRESH_TOKEN)
            .commit()
    }

    // ── Clear all (logout / delete) ────────────────────────────────────────
    fun clear(ctx: Context) =
        get(ctx).edit().clear().apply()
}
