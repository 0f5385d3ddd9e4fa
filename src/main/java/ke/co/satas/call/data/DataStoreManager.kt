package ke.co.satas.call.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists auth token, SIP credentials, and user info.
 * Auth secrets (token, refresh token, SIP password) live in SecureStore.
 * DataStore retains only non-sensitive cache. Legacy plaintext values found in DataStore
 * are copied into SecureStore on read; a legacy token is then wiped from DataStore.
 */
class DataStoreManager(private val context: Context) {

    private val gson = Gson()

    val token: Flow<String?> = context.dataStore.data.map { prefs ->
        // Prefer the secure store; fall back to legacy DataStore value (migrated below).
        var secure = SecureStore.getToken(context)
        // An empty value counts as absent, because DataStore holds "" once the token has been
        // moved.
        if (secure.isNullOrEmpty()) {
            val legacy = prefs[Keys.TOKEN]
            if (!legacy.isNullOrEmpty()) {
                // Copy into SecureStore before blanking DataStore, so the token is never missing
                // from both stores at once.
                SecureStore.saveToken(context, legacy)
                // Erase the plaintext value from DataStore.
                context.dataStore.edit { it[Keys.TOKEN] = "" }
                secure = legacy
            } else {
                secure = null
            }
        }
        secure
    }

    val sipCredentials: Flow<SipCredentials?> = context.dataStore.data.map { prefs ->
        val json = prefs[Keys.SIP_CREDS] ?: return@map null
        val stored = gson.fromJson(json, SipCredentials::class.java) ?: return@map null
        // The persisted SipCredentials produced by saveAuthData has password blanked out.
        // Fetch the real password from SecureStore; migrate legacy plaintext password if found.
        val secPwd = SecureStore.getSipPassword(context)
        when {
            // A password in SecureStore wins over whatever the stored JSON holds.
            !secPwd.isNullOrEmpty() -> stored.copy(password = secPwd)
            // A non-empty password in the JSON is a legacy plaintext value. It is copied into
            // SecureStore and returned as stored.
            stored.password.isNotEmpty() -> {
                SecureStore.saveSipPassword(context, stored.password)
                stored
            }
            else -> stored
        }
    }

    val userInfo: Flow<UserInfo?> = context.dataStore.data.map { prefs ->
        prefs[Keys.USER_INFO]?.let { gson.fromJson(it, UserInfo::class.java) }
    }

    /** User's chosen display name — persists across sessions */
    val displayName: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[Keys.DISPLAY_NAME]
    }

    /** URI (as string) of the user's chosen profile photo */
    val profilePhotoUri: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[Keys.PROFILE_PHOTO_URI]
    }

    /** Last dialled number — persists across sessions */
    val lastDialled: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[Keys.LAST_DIALLED]
    }

    suspend fun saveLoginPrefs(identifier: String, rememberMe: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.LAST_IDENTIFIER] = identifier
            prefs[Keys.REMEMBER_ME] = rememberMe
        }
    }

    suspend fun saveCodecPref(value: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.CODEC_PREF] = value
        }
    }

    suspend fun saveAuthData(
        token: String,
        sip: SipCredentials,
        user: UserInfo,
        refreshToken: String? = null,
        rememberMe: Boolean = true
    ) {
        if (rememberMe) {
            SecureStore.saveToken(context, token)
            if (!refreshToken.isNullOrEmpty()) SecureStore.saveRefreshToken(context, refreshToken)
        } else {
            // Don't persist tokens.
            try { SecureStore.clearTokens(context) } catch (_: Throwable) {}
        }
        // Password always in secure store
        SecureStore.saveSipPassword(context, sip.password)
        // DataStore gets non-sensitive SIP fields only.
        val sanitizedSip = sip.copy(password = "")
        // Blanking TOKEN stops the token flow from migrating an older plaintext token over the new
        // one.
        context.dataStore.edit { prefs ->
            prefs[Keys.TOKEN] = "" // the token is never kept in DataStore
            prefs[Keys.SIP_CREDS] = gson.toJson(sanitizedSip)
            prefs[Keys.USER_INFO] = gson.toJson(user)
        }
    }

    suspend fun saveToken(token: String) {
        SecureStore.saveToken(context, token)
        context.dataStore.edit { prefs -> prefs[Keys.TOKEN] = "" }
    }

    suspend fun saveDisplayName(name: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DISPLAY_NAME] = name
        }
    }

    suspend fun saveProfilePhotoUri(uri: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROFILE_PHOTO_URI] = uri
        }
    }

    suspend fun saveLastDialled(number: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.LAST_DIALLED] = number
        }
    }

    /** Clears all stored credentials and preferences */
    suspend fun clearAll() {
        SecureStore.clear(context)
        // Login prefs and the codec are wiped too, so rememberMePref reads true and codecPref
        // reads "auto" afterwards.
        context.dataStore.edit { it.clear() }
    }

    val codecPref: Flow<String> = context.dataStore.data.map { it[Keys.CODEC_PREF] ?: "auto" }
    /** Emits the saved login identifier or null if not stored */
    val lastIdentifier: Flow<String?> = context.dataStore.data.map { it[Keys.LAST_IDENTIFIER] }
    val rememberMePref: Flow<Boolean> = context.dataStore.data.map { it[Keys.REMEMBER_ME] ?: true }
}
