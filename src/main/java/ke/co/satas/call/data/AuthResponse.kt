/*
 * Models the JSON returned after a successful sign-in, with tokens, expiry and the user record. It
 * also derives SIP login credentials from that user record.
 */
package ke.co.satas.call.data

import android.util.Log
import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("access_token")
    val token: String,

    @SerializedName("refresh_token")
    val refreshToken: String? = null,

    @SerializedName("expires_in")
    val expiresIn: Int? = null,

    val user: UserInfo,

    @SerializedName("requires_password_setup")
    val requiresPasswordSetup: Boolean? = null,
) {
    /**
     * Returns null and logs a warning if either the SIP username or password is missing. Otherwise
     * it builds credentials, falling back to a fixed default domain, and always uses port 5060.
     */
    fun getSipCredentials(): SipCredentials? {
        val username = user.sipUsername
        if (username == null) {
            Log.w("AuthResponse", "getSipCredentials: sip_username is null in user object")
            return null
        }
        val password = user.sipPassword
        if (password == null) {
            Log.w("AuthResponse", "getSipCredentials: sip_password is null in user object")
            return null
        }
        return SipCredentials(
            username = username,
            password = password,
            domain = user.sipDomain ?: "calls.provider.example",
            port = 5060,
        )
    }
}
