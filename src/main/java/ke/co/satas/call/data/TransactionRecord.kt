/*
 * One history entry read from JSON; only amount is non-null, defaulting to 0.0, and created_at
 * stays an unparsed string.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class TransactionRecord(
    val id: Int? = null,
    val type: String? = null,
    val amount: Double = 0.0,
    val description: String? = null,
    val reference: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val number: String? = null,
    val duration: Int? = null
)
