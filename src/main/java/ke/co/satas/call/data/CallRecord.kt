/*
 * Holds one call-history entry parsed by Gson, where some values can arrive under either of two
 * field names; computed getters pick the usable one.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

// ── Call History ──────────────────────────────────────────────────────────────

data class CallRecord(
    val id: Int = 0,
    val uuid: String? = null,
    val direction: String = "outbound",   // inbound | outbound
    @SerializedName("caller_id") val callerId: String? = null,
    val destination: String? = null,
    val did: String? = null,
    val trunk: String? = null,
    val duration: Int = 0,
    @SerializedName("duration_sec") val durationSec: Int? = null,
    @SerializedName("billable_sec") val billableSec: Int? = null,
    val cost: Double = 0.0,
    @SerializedName("cost_kes") val costKes: Double? = null,
    val status: String? = null,
    @SerializedName("hangup_cause") val hangupCause: String? = null,
    @SerializedName("sip_code") val sipCode: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("start_time") val startTime: String? = null
) {
    /**
     * Inbound prefers callerId and other directions prefer destination; each falls back to the
     * other, then "Unknown".
     */
    val number: String get() = when (direction.lowercase()) {
        "inbound" -> callerId ?: destination ?: "Unknown"
        else      -> destination ?: callerId ?: "Unknown"
    }

    /**
     * A nonpositive duration falls back to durationSec, then 0; duration 0 with durationSec 45
     * gives 45.
     */
    val durationSeconds: Int get() = duration.takeIf { it > 0 } ?: durationSec ?: 0

    /**
     * A nonpositive cost falls back to costKes, then 0.0.
     */
    val costAmount: Double get() = cost.takeIf { it > 0 } ?: costKes ?: 0.0

    /**
     * An empty createdAt counts as absent.
     */
    val timestamp: String get() = createdAt?.ifEmpty { null } ?: startTime ?: ""

    /**
     * An inbound call with zero or null billableSec counts as missed unless it hung up with
     * NORMAL_CLEARING.
     */
    val isMissed: Boolean get() =
        status == "missed" ||
        (direction.lowercase() == "inbound" &&
         (billableSec ?: 0) == 0 &&
         hangupCause != "NORMAL_CLEARING")
}
