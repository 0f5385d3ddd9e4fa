/*
 * Verifies an entered OTP and updates the screen state from the result. On failure it either
 * redirects to login or sets an error and clears the OTP field. On success it clears the signup
 * draft, installs the token, saves the session and applies SIP credentials on the main thread. It
 * then launches an FCM token fetch in the caller's scope and routes to password setup or signals
 * main.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.SignupDraft
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun onOtpVerify(
    context: Context,
    scope: CoroutineScope,
    navController: NavController,
    identifier: String,
    type: String,
    code: String,
    loading: MutableState<Boolean>,
    navigateToMain: MutableState<Boolean>,
    otp: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        // verifyOtpResponse reads SignupDraft fields, so this call must come before
        // SignupDraft.clear() below.
        val resp = withContext(Dispatchers.IO) { verifyOtpResponse(context, identifier, type, code) }
        val body = resp.body()
        // A successful status with a null body is treated as a failure too.
        if (!resp.isSuccessful || body == null) {
            val errBody = errorBodyText(resp)
            // A 401 whose body mentions requires_password sends the user to login instead of
            // showing an error, and the error state is left untouched.
            if (resp.code() == 401 && errBody.contains("requires_password")) {
                setLoading(loading, false)
                setOtp(otp, "")
                navController.navigate("login") { LoginNavOptions(this) }
                return
            }
            // Example: a body containing "Invalid OTP" gives the friendly message, while a 500
            // with body "oops" gives "Error 500: oops".
            setError(error, if (errBody.contains("Invalid OTP")) "Wrong OTP. Try again." else "Error ${resp.code()}: $errBody")
            setOtp(otp, "")
            setLoading(loading, false)
            return
        }

        // Capture remember me choice from SignupDraft before clearing
        val rememberMeChoice = SignupDraft.rememberMe
        SignupDraft.clear()
        // The token is set on ApiClient before the session is saved and SIP is started.
        ApiClient.authToken = body.token
        
        // Save auth data with sipCredentials
        try {
            // NonCancellable lets the save finish even if the caller's scope is cancelled partway
            // through. A failure is only logged, so sign-in still goes ahead.
            withContext(Dispatchers.IO + NonCancellable) {
                otpSaveSession(body.getSipCredentials(), context, body, rememberMeChoice)
            }
        } catch (e: Exception) {
            Log.w("OtpScreen", "saveAuthData failed: ${e.message}", e)
        }
        
        // Show Remember Me status
        val rememberMeStatus = if (rememberMeChoice) "Remember me: ON (you'll stay signed in)" else "Remember me: OFF (signed out when you close app)"
        Toast.makeText(context, rememberMeStatus, Toast.LENGTH_SHORT).show()
        
        // Apply SIP credentials on MAIN thread. The TURN fetch it launches is a child of this
        // block, so it finishes before the screen (and its scope) goes away.
        val sipCreds = body.getSipCredentials()
        if (sipCreds != null) {
            withContext(Dispatchers.Main) {
                otpRegisterAndStart(sipCreds, context)
            }
        }

        // Background tasks
        scope.launch(Dispatchers.IO) { scope.otpFetchFcmToken() }

        // requiresPasswordSetup is nullable, so only an explicit true routes to set-password, with
        // identifier and type carried in the route.
        if (body.requiresPasswordSetup == true) {
            setLoading(loading, false)
            navController.navigate("set-password/$identifier/$type") { otpPopUpToLogin(this) }
            return
        }

        // Navigation to main is signalled through state rather than by calling navController here.
        setNavigateToMain(navigateToMain, true)
        
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as an error and the coroutine still
        // stops.
        throw e
    } catch (e: Throwable) {
        // Example: an IOException with message "timeout" is shown as "IOException: timeout".
        val msg = "${e::class.java.simpleName}: ${e.message}"
        setError(error, msg)
        setOtp(otp, "")
        setLoading(loading, false)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
