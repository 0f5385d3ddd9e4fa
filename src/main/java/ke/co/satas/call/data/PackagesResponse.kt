package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

// ─── Packages ────────────────────────────────────────────────────

data class PackagesResponse(
    val plan: String = "kenyan",
    @SerializedName("data") val items: List<TopupPackage> = emptyList(),
)
