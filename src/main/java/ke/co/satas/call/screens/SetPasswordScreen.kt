/*
 * Requests a one-time code for the given identifier as soon as the screen opens, then collects
 * that code and a new password entered twice and sends them to the API's password-set call. All
 * form state lives in remembered mutable states that the Column layout reads. resend() and
 * submit() run their network calls on Dispatchers.IO inside the composable's coroutine scope and
 * write the results back into info, error, loading and resending. On success submit stores the
 * token, saves the session, registers SIP when credentials exist, calls the FCM token fetch and
 * navigates to "main".
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.PasswordSetBody
import ke.co.satas.call.ui.theme.BrandMark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * identifierType "email" shows the identifier unchanged with email wording; any other value is
 * treated as a phone number and displayed through withPlus. Because LaunchedEffect is keyed on
 * identifier, a new identifier sends a fresh code request.
 */
@Composable
fun SetPasswordScreen(
    navController: NavController,
    identifier:     String,
    identifierType: String
) {
    val context   = LocalContext.current
    val keyboard  = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one instance; submit reads its rememberMePref once when
    // saving the session.
    val dsm       = remember { DataStoreManager(context) }

    var otp        by remember { mutableStateOf("") }
    var newPw      by remember { mutableStateOf("") }
    var confirmPw  by remember { mutableStateOf("") }
    var showPw     by remember { mutableStateOf(false) }
    // error and info are separate message lines: error shows in red under the confirm field, info
    // under the code field, and an empty string hides either one.
    var error      by remember { mutableStateOf("") }
    var info       by remember { mutableStateOf("") }
    // loading disables the submit button and swaps its label for a spinner; resending blocks a
    // second resend while one is in flight.
    var loading    by remember { mutableStateOf(false) }
    var resending  by remember { mutableStateOf(false) }

    // Request the OTP the moment the screen opens.
    LaunchedEffect(identifier) {
        // runCatching turns a thrown network exception into the connection message, which is
        // worded differently from a non-2xx reply.
        runCatching {
            val resp = withContext(Dispatchers.IO) { requestOtpResponse(context, identifier, identifierType, null) }
            // Example: identifierType "phone" and a body channel of "sms" gives the SMS text with
            // withPlus(identifier); any other channel, or a null body, gives the generic
            // account-email text.
            info = if (resp.isSuccessful) {
                if (identifierType == "email") "We emailed a 6-digit code to $identifier"
                else if (resp.body()?.channel == "sms") "We sent a 6-digit code by SMS to ${withPlus(identifier)}"
                else "We emailed a 6-digit code to the address on your account"
            } else "Couldn't send the code. Tap Resend to try again."
        }.onFailure { info = "Couldn't send the code. Check your connection." }
    }

    // The guard drops taps while a resend is running. The flag is reset after runCatching, so it
    // clears on both success and failure. The typed code is kept and only the error is cleared.
    fun resend() {
        if (resending) return
        resending = true
        error = ""
        scope.launch {
            runCatching {
                val resp = withContext(Dispatchers.IO) { requestOtpResponse(context, identifier, identifierType, null) }
                // A channel of "sms" says "Check your SMS"; every other value, including a null
                // body, says email.
                info = if (resp.isSuccessful) "Code sent again. Check your ${if (resp.body()?.channel == "sms") "SMS" else "email"}." else "Couldn't resend right now"
            }.onFailure { info = "Couldn't resend. Check your connection." }
            resending = false
        }
    }

    // Checks run in order (code, password rules, match) and only the first failure is shown.
    // Example: "12345" fails on the code even when the passwords are valid, while "123456" with
    // "abcdefg1" and "abcdefg2" passes the rules but fails the match. Nothing is sent until all
    // three pass.
    fun submit() {
        when {
            // The field filter already keeps otp digit-only, so in practice this fires when fewer
            // than six digits were entered.
            otp.length != 6 || otp.any { !it.isDigit() } -> { error = "Enter the 6-digit code"; return }
            else -> {
                // This return exits submit itself, because let is inline, so no request is made.
                validatePassword(newPw)?.let { error = it; return }
                if (newPw != confirmPw) { error = "Passwords don't match"; return }
            }
        }
        // loading is set before launching so the button is disabled on the next recomposition.
        keyboard?.hide()
        error   = ""
        loading = true
        scope.launch {
            // The try covers the request, session saving and SIP start. Any throwable shows its
            // message, and finally clears loading on every path, including success.
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.get(context).passwordSet(
                        PasswordSetBody(identifier = identifier, otp = otp, newPassword = newPw)
                    )
                }
                // Success needs both a 2xx status and a body. A 200 without a body falls through
                // to the error branch and shows "HTTP 200".
                if (resp.isSuccessful && resp.body() != null) {
                    // The body is non-null here because it was just checked.
                    val r = resp.body()!!
                    // The session is saved as after OTP sign-in (remember me from the stored
                    // preference) before navigating so main can read it; SIP is then registered.
                    ApiClient.authToken = r.token
                    // rememberMePref.first() suspends to read the current stored value once rather
                    // than collecting it.
                    withContext(Dispatchers.IO) {
                        otpSaveSession(r.getSipCredentials(), context, r, dsm.rememberMePref.first())
                    }
                    // SIP registration switches to the main thread and is skipped when
                    // getSipCredentials returns null.
                    r.getSipCredentials()?.let { withContext(Dispatchers.Main) { otpRegisterAndStart(it, context) } }
                    // Called as an extension on the screen's scope.
                    scope.otpFetchFcmToken()
                    // popUpTo(0) inclusive clears the whole back stack, so Back from main
                    // cannot return here.
                    navController.navigate("main", ClearBackStackOptions)
                } else {
                    // Each known status gets its own message; any other code is shown as a number.
                    error = when (resp.code()) {
                        401  -> "Incorrect or expired code"
                        409  -> "An SMS-only account already exists for this phone. If you have SMS access, sign in with the code each time (leave password blank)."
                        // Appends at most 120 characters of the error body; a null body falls back
                        // to the fixed text.
                        422  -> "Password doesn't meet requirements — ${resp.errorBody()?.string()?.take(120) ?: "see API docs"}"
                        429  -> "Too many attempts. Please try again later."
                        else -> "Something went wrong (HTTP ${resp.code()})"
                    }
                }
            } catch (t: Throwable) { error = "Request failed: ${t.message}" }
            finally { loading = false }
        }
    }

    // The vertical scroll keeps the lower fields and buttons reachable when the keyboard takes up
    // space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(28.dp))
        BrandMark(52.dp)
        Spacer(Modifier.height(8.dp))
        Text("Set your password", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "We'll send a one-time code to confirm it's you, then you can pick a password for next time.",
            fontSize = 13.sp,
            color    = MaterialTheme.colorScheme.outline,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
        )
        Spacer(Modifier.height(20.dp))

        // Read-only with a no-op onValueChange, so the identifier is shown but cannot be edited
        // here.
        val shown = if (identifierType == "email") identifier else withPlus(identifier)
        OutlinedTextField(
            value         = shown,
            onValueChange = {},
            label         = { Text(if (identifierType == "email") "Email address" else "Phone") },
            modifier      = Modifier.fillMaxWidth(),
            readOnly      = true,
            singleLine    = true
        )

        Spacer(Modifier.height(10.dp))
        // An edit is rejected whole if it would exceed six characters or contain a non-digit; for
        // example, pasting "12 345" leaves otp unchanged. Accepted edits clear the error.
        OutlinedTextField(
            value          = otp,
            onValueChange  = { if (it.length <= 6 && it.all(Char::isDigit)) { otp = it; error = "" } },
            label          = { OtpLabel() },
            singleLine     = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Next),
            modifier       = Modifier.fillMaxWidth()
        )

        if (info.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(info, fontSize = 11.sp, color = MaterialTheme.colorScheme.outline)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.weight(1f))
            // The link is disabled and relabelled while resending, matching the guard inside
            // resend.
            Text(
                text = if (resending) "Resending…" else "Resend code",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable(enabled = !resending) { resend() }
            )
        }

        Spacer(Modifier.height(16.dp))
        // Typing clears the error. showPw drives the visual transformation of both password
        // fields, so one toggle reveals both.
        OutlinedTextField(
            value                = newPw,
            onValueChange        = { newPw = it; error = "" },
            label                = { PasswordLabel() },
            placeholder          = { PasswordPlaceholder() },
            trailingIcon         = {
                TextButton(onClick = { showPw = !showPw }) {
                    Text(if (showPw) "Hide" else "Show")
                }
            },
            visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine           = true,
            keyboardOptions      = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
            modifier             = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(10.dp))
        // The keyboard's Done action calls submit directly, so the code and password checks also
        // apply there.
        OutlinedTextField(
            value                = confirmPw,
            onValueChange        = { confirmPw = it; error = "" },
            label                = { ConfirmPasswordLabel() },
            visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine           = true,
            keyboardOptions      = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions      = KeyboardActions(onDone = { submit() }),
            modifier             = Modifier.fillMaxWidth()
        )

        if (error.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        Spacer(Modifier.height(20.dp))

        // onClick checks loading as well as relying on enabled.
        Button(
            onClick  = { if (!loading) submit() },
            enabled  = !loading,
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) {
            if (loading) CircularProgressIndicator(
                modifier    = Modifier.size(20.dp),
                color       = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            ) else Text("Set password & sign in", fontSize = 16.sp)
        }

        Spacer(Modifier.height(14.dp))
        // Leaves without any request; the code already sent is not used.
        Text(
            "Cancel",
            fontSize = 13.sp,
            color    = MaterialTheme.colorScheme.outline,
            modifier = Modifier.clickable { navController.popBackStack() }
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Returns the message for the first rule that fails, or null when all pass. Example: "abcdefgh" is
 * eight characters and has letters but no digit, giving the digit message; "abc1" fails on length
 * first. isLetter and isDigit accept any Unicode letter or digit, not only ASCII.
 */
private fun validatePassword(pw: String): String? = when {
    pw.length < 8         -> "Password must be at least 8 characters"
    pw.none { it.isLetter() } -> "Password must contain a letter"
    pw.none { it.isDigit() }  -> "Password must contain a digit"
    else                  -> null
}

/**
 * Small text composables for the field labels and placeholder.
 */
@Composable private fun OtpLabel() { Text("6-digit code") }
@Composable private fun PasswordLabel() { Text("New password") }
@Composable private fun PasswordPlaceholder() { Text("At least 8 characters, a letter and a digit") }
@Composable private fun ConfirmPasswordLabel() { Text("Confirm password") }
