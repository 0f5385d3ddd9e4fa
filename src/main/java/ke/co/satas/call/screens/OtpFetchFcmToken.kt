/*
 * Requests the FCM push token and, on success, hands it to the backend and LinphoneManager in an
 * IO coroutine of the caller's scope.
 */
package ke.co.satas.call.screens

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.otpFetchFcmToken() {
    // Catches only errors from requesting the token; the listener runs later, outside this try.
    try {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { fcmToken ->
                launch(Dispatchers.IO) {
                    ApiClient.registerFcmToken(fcmToken)
                    LinphoneManager.updatePushToken(fcmToken)
                }
            }
    } catch (e: Throwable) {
        Log.w("OtpScreen", "FCM token fetch error: ${e.message}")
    }
}
