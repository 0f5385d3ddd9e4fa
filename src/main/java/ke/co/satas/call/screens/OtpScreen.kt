package ke.co.satas.call.screens

import android.content.Context
import android.util.Log
import ke.co.satas.call.data.SignupDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Failures are only logged here, so the caller never sees them.
 */
private suspend fun resendOtp(context: Context, identifier: String, type: String) {
    try {
        // A blank draft phone is passed as null rather than as blank text.
        val phoneRouting = SignupDraft.phone.ifBlank { null }
        withContext(Dispatchers.IO) { sendResendOtp(context, identifier, type, phoneRouting) }
    } catch (e: Exception) {
        Log.w("OtpScreen", "Resend OTP failed: ${e.message}", e)
    }
}
