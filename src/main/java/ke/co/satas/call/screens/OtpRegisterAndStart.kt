/*
 * Brings SIP calling up after OTP sign-in: it registers the account with LinphoneManager, fetches
 * TURN credentials in the background, and starts the SIP foreground service. Each step is guarded
 * separately, so a failed registration still lets the service start. The TURN fetch runs
 * concurrently and does not block the caller.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.content.Intent
import android.util.Log
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.SipForegroundService
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.SipCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun CoroutineScope.otpRegisterAndStart(sip: SipCredentials, context: Context) {
    try {
        LinphoneManager.registerAccount(sip.username, sip.password, sip.domain, sip.port)
    } catch (e: Throwable) {
        Log.e("OtpScreen", "LinphoneManager.registerAccount failed: ${e.message}", e)
    }
    // TURN credentials are optional; any failure is ignored
    launch(Dispatchers.IO) {
        try {
            val tr = ApiClient.get(context).getTurnCredentials()
            val tb = tr.body()
            // TURN settings are applied on the main thread, and only when the response succeeded
            // and has a body.
            if (tr.isSuccessful && tb != null) withContext(Dispatchers.Main) {
                LinphoneManager.applyTurnCredentials(tb.host, tb.port, tb.username, tb.password)
            }
        } catch (_: Throwable) { }
    }
    try {
        context.startForegroundService(Intent(context, SipForegroundService::class.java))
    } catch (e: Throwable) {
        Log.e("OtpScreen", "startForegroundService failed: ${e.message}", e)
    }
}
