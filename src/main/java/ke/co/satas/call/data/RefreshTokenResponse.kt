/*
 * Gson refresh reply; the authenticator uses accessToken, expiresIn stays null if absent.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in")   val expiresIn: Int? = null,
)
