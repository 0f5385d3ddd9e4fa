/*
 * Persists the session after OTP verification. When SIP credentials are present it stores the full
 * auth data and the rememberMe flag; otherwise it stores only the access token.
 */
package ke.co.satas.call.screens

import android.content.Context
import ke.co.satas.call.data.AuthResponse
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.SipCredentials

suspend fun otpSaveSession(
    sip: SipCredentials?, context: Context, body: AuthResponse, rememberMe: Boolean
) {
    if (sip != null) {
        DataStoreManager(context).saveAuthData(
            token        = body.token,
            sip          = sip,
            user         = body.user,
            refreshToken = body.refreshToken,
            rememberMe   = rememberMe
        )
    } else {
        // The refresh token, user and rememberMe are not stored on this path.
        DataStoreManager(context).saveToken(body.token)
    }
}
