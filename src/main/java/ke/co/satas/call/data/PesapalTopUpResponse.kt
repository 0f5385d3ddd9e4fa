/*
 * Gson-mapped top-up reply; redirect_url and error are each null when absent.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class PesapalTopUpResponse(
    @SerializedName("redirect_url") val redirectUrl: String? = null,
    val error: String? = null
)
