/*
 * Request body carrying a push token, with platform defaulting to "android".
 */
package ke.co.satas.call.data

data class FcmTokenRequest(val token: String, val platform: String = "android")
