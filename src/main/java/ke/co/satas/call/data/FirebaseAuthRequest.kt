/*
 * Request body carrying an ID token, serialized under the JSON name id_token.
 */
package ke.co.satas.call.data

import com.google.gson.annotations.SerializedName

data class FirebaseAuthRequest(
    @SerializedName("id_token") val idToken: String
)
