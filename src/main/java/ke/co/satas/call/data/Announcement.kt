/*
 * Gson model of one announcement; the JSON keys sent_at and is_read fill sentAt and read.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class Announcement(
    val id: Long,
    val title: String = "",
    val body: String = "",
    val severity: String = "info",
    @SerializedName("sent_at") val sentAt: String? = null,
    @SerializedName("is_read") val read: Boolean = false,
)
