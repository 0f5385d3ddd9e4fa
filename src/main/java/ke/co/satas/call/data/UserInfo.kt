/*
 * Holds a user's account record as Gson reads it from JSON, with each snake_case key mapped onto a
 * camelCase property through @SerializedName.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a missing key leaves the text fields null, the balance at 0.0
 * and isNew false; the two rates stay nullable so that an absent rate differs from zero.
 */
data class UserInfo(
    val uuid: String? = null,
    val phone: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    val did: String? = null,
    @SerializedName("sip_username") val sipUsername: String? = null,
    @SerializedName("sip_password") val sipPassword: String? = null,
    @SerializedName("sip_domain") val sipDomain: String? = null,
    @SerializedName("wallet_balance") val walletBalance: Double = 0.0,
    @SerializedName("rate_plan") val ratePlan: String? = null,
    @SerializedName("home_rate_kes_per_min") val homeRateKes: Double? = null,
    @SerializedName("fx_usd_to_kes") val fxUsdToKes: Double? = null,
    @SerializedName("is_new") val isNew: Boolean = false,
)
