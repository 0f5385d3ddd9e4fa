/*
 * Identifier lookup reply saying whether an account exists and has a password, and giving the
 * identifier's type.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class LookupResponse(
    val exists: Boolean = false,
    @SerializedName("has_password") val hasPassword: Boolean = false,
    @SerializedName("identifier_type") val identifierType: String? = null,
)
