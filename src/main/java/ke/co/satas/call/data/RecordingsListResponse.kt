/*
 * Recordings plus a total and the recording flag; defaults are 0, false, empty.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class RecordingsListResponse(
    val total: Int = 0,
    @SerializedName("recording_enabled") val recordingEnabled: Boolean = false,
    val data: List<Recording> = emptyList(),
)
