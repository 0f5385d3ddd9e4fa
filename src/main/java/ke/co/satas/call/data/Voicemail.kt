/*
 * Describes one voicemail as read from JSON, with snake_case keys mapped onto properties.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default; VoicemailsRepository matches entries by it.
 */
data class Voicemail(
    val id: Long,
    @SerializedName("caller_id") val callerId: String? = null,
    @SerializedName("call_uuid") val callUuid: String? = null,
    @SerializedName("duration_sec") val durationSec: Int = 0,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)
