/*
 * Carries identifier, OTP and new password; Gson writes newPassword as new_password.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class PasswordSetBody(
    val identifier: String,
    val otp: String,
    @SerializedName("new_password") val newPassword: String,
)
