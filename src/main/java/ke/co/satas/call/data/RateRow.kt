package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

// The server sends the per-minute rate as `rate_kes_per_min`.
data class RateRow(
    val id: Int,
    val prefix: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("rate_kes_per_min") val ratePerMin: Double,
    @SerializedName("brand_color") val brandColor: String? = null,
    val active: Boolean = true,
)
