/*
 * Token refresh body; Gson writes refreshToken under the JSON key refresh_token.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(@SerializedName("refresh_token") val refreshToken: String)
