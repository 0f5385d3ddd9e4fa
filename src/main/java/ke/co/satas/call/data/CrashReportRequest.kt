package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

/** Crash trace payload sent to the backend. */
data class CrashReportRequest(
    @SerializedName("trace")   val trace: String,
    @SerializedName("user_id")        val userId: Int?        = null,
    @SerializedName("app_version")    val appVersion: String? = null,
    @SerializedName("build_code")     val buildCode: Int?     = null,
    @SerializedName("device_model")   val deviceModel: String? = null,
    @SerializedName("android_version") val androidVersion: String? = null
)
