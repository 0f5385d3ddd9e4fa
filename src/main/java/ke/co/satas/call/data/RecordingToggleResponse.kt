/*
 * Toggle reply: success flag and resulting recording state, both default false.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class RecordingToggleResponse(
    val ok: Boolean = false,
    @SerializedName("recording_enabled") val recordingEnabled: Boolean = false,
)
