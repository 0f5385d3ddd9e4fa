/*
 * Login reply saying whether an OTP went out, 2FA or password setup is required, or an error
 * occurred; absent fields default to false, zero or null.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class LoginPasswordResponse(
    @SerializedName("otp_sent") val otpSent: Boolean = false,
    @SerializedName("expires_in") val expiresIn: Int = 0,
    val channel: String? = null,
    @SerializedName("otp_identifier") val otpIdentifier: String? = null,
    @SerializedName("requires_2fa") val requires2fa: Boolean = false,
    @SerializedName("requires_password_setup") val requiresPasswordSetup: Boolean = false,
    val error: String? = null,
)
