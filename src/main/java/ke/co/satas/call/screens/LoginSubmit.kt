/*
 * Signs a user in with a lookup call followed by a password call, and decides from the server's
 * answers whether to go to signup, set-password or OTP, or to show an error. Results reach the
 * Compose UI only through the passed-in MutableState holders and through navigation. SignupDraft
 * is filled before going to the signup or OTP route. Both network calls run on Dispatchers.IO,
 * while state writes and navigation happen on the caller's context.
 */
package ke.co.satas.call.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.LoginPasswordBody
import ke.co.satas.call.data.LookupBody
import ke.co.satas.call.data.SignupDraft

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every exit path, including a thrown exception, sets loadingState back to false; errorState is
 * only written, never cleared here.
 */
internal suspend fun loginSubmit(
    idType: String,
    idNorm: String,
    navController: NavController,
    context: Context,
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    rememberMeState: MutableState<Boolean>,
    passwordState: MutableState<String>,
) {
    try {
        val lookupResp = withContext(Dispatchers.IO) {
            ApiClient.get(context).lookup(
                LookupBody(identifier = idNorm),
            )
        }
        if (!lookupResp.isSuccessful) {
            // The server's error text is cut to 200 characters; a missing body falls back to the
            // generic message.
            val errBody = lookupResp.errorBody()?.string()?.take(200) ?: "Couldn't reach the server"
            errorState.value = errBody; loadingState.value = false; return
        }
        val lookup = lookupResp.body() ?: run {
            errorState.value = "Couldn't reach the server"; loadingState.value = false; return
        }
        if (!lookup.exists) {
            // Only the field matching idType keeps the identifier, so for idType "email" the phone
            // becomes "".
            SignupDraft.phone = if (idType == "phone") idNorm else ""
            SignupDraft.email = if (idType == "email") idNorm else ""
            loadingState.value = false
            navController.navigate("signup"); return
        }
        if (!lookup.hasPassword) {
            loadingState.value = false
            navController.navigate("set-password/$idNorm/$idType"); return
        }

        // Saving the login preferences is best-effort; a failure doesn't stop the login
        try {
            val dsm = DataStoreManager(context)
            dsm.saveLoginPrefs(idNorm, rememberMeState.value)
        } catch (_: Throwable) {
        }
        val resp = withContext(Dispatchers.IO) {
            ApiClient.get(context).loginPassword(
                LoginPasswordBody(identifier = idNorm, password = passwordState.value),
            )
        }
        loadingState.value = false

        if (resp.isSuccessful) {
            val body = resp.body()
            if (body != null && body.requires2fa) {
                // Without an otpIdentifier the normalised identifier is used, and any channel
                // other than "email" is sent as "phone".
                val otpId = body.otpIdentifier ?: idNorm
                val channel = if (body.channel == "email") "email" else "phone"
                SignupDraft.phone = if (idType == "phone") idNorm else ""
                SignupDraft.email = if (idType == "email") idNorm else ""
                // Clears the name fields so that values from an earlier signup attempt are not
                // carried into the OTP flow.
                SignupDraft.firstName = ""; SignupDraft.lastName = ""; SignupDraft.idNumber = ""
                SignupDraft.rememberMe = rememberMeState.value
                navController.navigate("otp/$otpId/$channel")
                return
            }
            // A successful response that does not request 2FA ends here and shows the body's error
            // text or "Login failed".
            errorState.value = body?.error ?: "Login failed"
            return
        }

        // Not OK
        val msg = when (resp.code()) {
            401 -> "Wrong password. Try again, or tap \"Forgot password?\""
            else -> resp.errorBody()?.string()?.take(200) ?: "Login failed"
        }
        errorState.value = msg
    } catch (e: Throwable) {
        loadingState.value = false
        // A null exception message is shown as "null".
        errorState.value = "Network error: ${e.message?.take(100)}"
    }
}
