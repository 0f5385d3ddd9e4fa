/*
 * Builds an OTP request from the identifier, type and optional phone routing value. It sends the
 * request through the ApiClient service and returns the raw Retrofit response for the caller to
 * inspect.
 */
package ke.co.satas.call.screens

import android.content.Context
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.MessageResponse
import ke.co.satas.call.data.OtpRequestBody
import retrofit2.Response

internal suspend fun requestOtpResponse(
    context: Context,
    identifier: String,
    type: String,
    phoneRouting: String?
): Response<MessageResponse> {
    val service = ApiClient.get(context)
    // A null phoneRouting is passed through unchanged as phone.
    val body = OtpRequestBody(identifier = identifier, type = type, phone = phoneRouting)
    return service.requestOtp(body)
}
