/*
 * One top-up option read by Gson, with @SerializedName mapping snake_case JSON keys onto camelCase
 * fields.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys absent from the JSON keep these values.
 */
data class TopupPackage(
    val id: Int = 0, val plan: String = "diaspora", val currency: String = "USD",
    @SerializedName("amount_currency") val amountCurrency: Double = 0.0,
    @SerializedName("amount_kes") val amountKes: Double = 0.0,
    @SerializedName("display_minutes") val displayMinutes: Int = 0,
    @SerializedName("bonus_pct") val bonusPct: Int = 0,
    val badge: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0
)
