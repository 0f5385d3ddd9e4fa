/*
 * Gson-serialized wallet top-up request; amount and package_id default to null, currency to KES.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class PesapalTopUpRequest(
    val amount: Double? = null,
    @SerializedName("package_id") val packageId: Int? = null,
    val currency: String = "KES",
    val description: String = "Wallet top-up"
)
