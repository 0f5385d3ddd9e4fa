package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

/**
 * One recording row. `sizeBytes`/`durationSec` default to 0 when the API
 * doesn't populate them.
 */
data class Recording(
    val id: Long,
    @SerializedName("call_uuid") val callUuid: String? = null,
    val direction: String? = null,
    @SerializedName("caller_id") val callerId: String? = null,
    val destination: String? = null,
    @SerializedName("duration_sec") val durationSec: Int = 0,
    @SerializedName("size_bytes") val sizeBytes: Long = 0L,
    @SerializedName("created_at") val createdAt: String? = null,
)
