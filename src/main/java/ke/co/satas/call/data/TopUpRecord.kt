/*
 * One top-up entry mapped from snake_case JSON keys by Gson; receipt, phone and completion time
 * may be null, and timestamps stay raw strings.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class TopUpRecord(
    val id             : Int,
    @SerializedName("amount_kes")   val amountKes   : Double,
    @SerializedName("mpesa_receipt") val mpesaReceipt: String? = null,
    @SerializedName("mpesa_phone")   val mpesaPhone  : String? = null,
    val status         : String,
    @SerializedName("initiated_at") val initiatedAt  : String,
    @SerializedName("completed_at") val completedAt  : String? = null,
)
