/*
 * Shows a six-digit code entry screen that submits the code on its own once the sixth digit is
 * typed, but only if the terms checkbox is ticked. Verification is handed to onOtpVerify along
 * with the screen's own MutableState holders, and it writes loading, digits, error and the
 * navigate flag back into them. An effect watches the navigate flag and moves to the main route. A
 * second effect runs a 60-second countdown that gates the resend button, and resendOtp asks for a
 * fresh code.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import ke.co.satas.call.data.SignupDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.SatasApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Routes the request with the draft phone, or null when it is blank. The call runs on the IO
 * dispatcher, and any exception is logged and swallowed, so callers never see a failure.
 */
private suspend fun resendOtp(context: Context, identifier: String, type: String) {
    try {
        val phoneRouting = SignupDraft.phone.ifBlank { null }
        withContext(Dispatchers.IO) { requestOtpResponse(context, identifier, type, phoneRouting) }
    } catch (e: Exception) {
        Log.w("OtpScreen", "Resend OTP failed: ${e.message}", e)
    }
}

// ── Setters used by onOtpVerify ──────────────────────────────────────────────
internal fun setLoading(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Each setter writes through the holder it is given, so the screen's delegated variables recompose
 * with the new value.
 */
internal fun setOtp(s: MutableState<String>, v: String) { s.value = v }
internal fun setError(s: MutableState<String>, v: String) { s.value = v }
internal fun setNavigateToMain(s: MutableState<Boolean>, v: Boolean) { s.value = v }

@Composable
fun OtpScreen(navController: NavController, identifier: String, type: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state is kept as a holder and also delegated, because onOtpVerify needs the holder
    // objects themselves to write results back.
    val otpState = remember { mutableStateOf("") }
    var otp by otpState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Starting at 60 means the countdown begins on first composition, so resend stays disabled for
    // the first minute.
    var resendTimer by remember { mutableIntStateOf(60) }
    val navigateToMainState = remember { mutableStateOf(false) }
    var navigateToMain by navigateToMainState
    var tcAccepted by remember { mutableStateOf(false) }

    // Runs when navigateToMain changes and acts only once it is true. Popping the OTP route
    // inclusively removes this screen from the back stack, so Back does not return to code entry.
    LaunchedEffect(navigateToMain) {
        if (navigateToMain) {
            SatasApp.clearCrash(context)
            navController.navigate("main") { popUpTo("otp/{identifier}/{type}", otpPopUpToInclusive) }
        }
    }

    // Counts down one second per run; restarts whenever the timer is reset
    LaunchedEffect(resendTimer) {
        // Each run lowers the value by one, which re-keys the effect; at 0 nothing happens until
        // the resend button sets it back to 60.
        if (resendTimer > 0) {
            delay(1000)
            resendTimer--
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Verify OTP", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Only an identifier containing "@" is echoed back; any other identifier gets the generic
        // wording.
        Text(
            if (identifier.contains("@")) "Code sent to $identifier" else "Code sent to the email on your account",
            color = MaterialTheme.colorScheme.outline,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(40.dp))

        // Typed text is held to digits only; the boxes drawn in decorationBox are the only visible
        // rendering of it.
        BasicTextField(
            value = otp,
            onValueChange = { v ->
                if (v.length <= 6 && v.all { it.isDigit() }) {
                    // Any edit that is over six characters or contains a non-digit is dropped
                    // whole, so pasting "1234567" leaves the previous value unchanged.
                    otp = v
                    // Any accepted edit, including a deletion, clears the error card.
                    error = ""
                    // The !loading check stops a second submission while one is already in flight.
                    if (v.length == 6 && !loading) {
                        // Without consent the digits are wiped, so the user must tick the box and
                        // type all six digits again.
                        if (!tcAccepted) {
                            error = "Please accept the Terms of Service and Privacy Policy to continue."
                            otp = ""
                            return@BasicTextField
                        }
                        // Set before launching so the spinner shows and the resend button is
                        // disabled for the whole verification.
                        loading = true
                        // onOtpVerify clears loading, the digits and shows the error itself; on
                        // success it sets navigateToMain.
                        scope.launch {
                            onOtpVerify(context, scope, navController, identifier, type, v, loadingState, navigateToMainState, otpState, errorState)
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            decorationBox = {
                // compute adaptive box size so 6 boxes + gaps fit into the screen width
                val config = LocalConfiguration.current
                val screenWidthDp = config.screenWidthDp.dp
                val horizontalPadding = 64.dp // from Modifier.padding(32.dp) on parent (left+right)
                val spacing = 8.dp
                val totalSpacings = spacing * 5
                val computedBoxSize = (((screenWidthDp - horizontalPadding - totalSpacings) / 6f).coerceAtMost(48.dp)).coerceAtLeast(30.dp)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    // The box side is (screen width − 64dp padding − 5 × 8dp gaps) / 6, kept
                    // within 30 to 48dp. At 360dp that gives (360 − 104) / 6 ≈ 42.7dp; at 600dp it
                    // caps at 48dp; at 240dp it rises to 30dp.
                    repeat(6) { i ->
                        Box(
                            modifier = Modifier
                                .size(computedBoxSize)
                                .border(
                                    2.dp,
                                    if (i < otp.length) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                    MaterialTheme.shapes.small
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // Filled positions show their digit and get a primary border; empty
                            // ones stay blank with an outline border.
                            Text(
                                if (i < otp.length) otp[i].toString() else "",
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        )

        Spacer(Modifier.height(20.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = tcAccepted,
                onCheckedChange = { tcAccepted = it }
            )
            Spacer(Modifier.width(4.dp))
            // Weight lets the agreement text take all width left after the checkbox.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("I agree to the:", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { openUrl(context, "https://policies.example/terms.html") }, contentPadding = PaddingValues(4.dp, 0.dp)) {
                        Text("Terms of Service")
                    }
                    Text(" and ", modifier = Modifier.padding(top = 6.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    TextButton(onClick = { openUrl(context, "https://policies.example/privacy") }, contentPadding = PaddingValues(4.dp, 0.dp)) {
                        Text("Privacy Policy")
                    }
                }
            }
        }

        // The card is composed only while the error text is non-empty.
        if (error.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Text(error, modifier = Modifier.padding(12.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onErrorContainer)
            }
        }

        Spacer(Modifier.height(24.dp))
        // The indicator shows while loading; onOtpVerify is what clears the flag.
        if (loading) CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        // onClick resets the timer before launching the request, so the button disables at once
        // and the countdown restarts.
        TextButton(
            onClick = {
                resendTimer = 60
                scope.launch {
                    try {
                        resendOtp(context, identifier, type)
                    } catch (_: Exception) {}
                }
            },
            enabled = resendTimer == 0 && !loading
        ) {
            // The label counts down, for example "Resend in 42s", and changes to "Resend OTP" when
            // the timer reaches 0.
            Text(if (resendTimer > 0) "Resend in ${resendTimer}s" else "Resend OTP")
        }
    }
}
/**
 * Opens the link with an ACTION_VIEW intent; any Throwable, for example when no app can handle it,
 * is logged and ignored.
 */
private fun openUrl(context: Context, u: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(u))
        context.startActivity(intent)
    } catch (e: Throwable) {
        Log.w("OtpScreen", "openUrl failed: ${e.message}")
    }
}
