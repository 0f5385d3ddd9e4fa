/*
 * Builds a sign-up form that collects phone, email, first and last name, ID number and password,
 * and hands a valid form to a verification-code request. Each field's starting value comes from
 * the shared SignupDraft object, and submit writes the cleaned values back to it before the
 * request starts. submit checks the fields in a fixed order and stops at the first failure,
 * showing one message. On success it sets loading and launches signupRequest, which clears loading
 * and then either opens the OTP route keyed by the email or puts the failure text into error.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import ke.co.satas.call.data.SignupDraft
import ke.co.satas.call.ui.theme.BrandMark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Create account: country-code aware phone + email + password. International numbers allowed. */
@Composable
fun SignupScreen(navController: NavController) {
    // Context and keyboard controller are captured during composition because submit runs later
    // from click handlers, where composition locals cannot be read.
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // This scope is tied to the screen's composition, so a request launched from it is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // remember reads SignupDraft only on first composition, so values saved by an earlier submit
    // refill the form when the user comes back to this screen.
    val phone = remember { mutableStateOf(withPlus(SignupDraft.phone)) }
    val email = remember { mutableStateOf(SignupDraft.email) }
    val firstName = remember { mutableStateOf(SignupDraft.firstName) }
    val lastName = remember { mutableStateOf(SignupDraft.lastName) }
    val idNumber = remember { mutableStateOf(SignupDraft.idNumber) }
    // The password always starts empty, even though submit stores it in SignupDraft.password.
    val password = remember { mutableStateOf("") }
    val showPw = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }

    // Kenyan-prefix check; the result is not used below.
    val phoneNormPreview = normalizePhone(phone.value)
    val phoneIsKenyan = phoneNormPreview.startsWith("254")

    fun submit() {
        val phoneNorm = normalizePhone(phone.value)
        if (missingCountryCode(phone.value) || !PHONE_RE.matches(phoneNorm)) {
            error.value = COUNTRY_CODE_HINT
            return
        }
        // The email is trimmed and lowercased before the regex check, so the stored and sent value
        // is the normalized form rather than what was typed.
        val emailNorm = email.value.trim().lowercase()
        if (!EMAIL_RE.matches(emailNorm)) {
            error.value = "Enter a valid email address"
            return
        }
        // Lengths are counted after trimming, so "  J " is one character and fails, while "Jo"
        // passes; the ID rule needs four trimmed characters.
        if (firstName.value.trim().length < 2) {
            error.value = "Enter your first name"
            return
        }
        if (lastName.value.trim().length < 2) {
            error.value = "Enter your last name"
            return
        }
        if (idNumber.value.trim().length < 4) {
            error.value = "Enter your National ID or Passport number"
            return
        }
        val pw = validatePassword(password.value)
        if (pw != null) {
            error.value = pw
            return
        }

        // Only reached when every check passed; error is cleared and loading set before the draft
        // is written and the request starts.
        keyboard?.hide()
        error.value = ""
        loading.value = true
        SignupDraft.phone = phoneNorm
        SignupDraft.email = emailNorm
        SignupDraft.firstName = firstName.value.trim()
        SignupDraft.lastName = lastName.value.trim()
        SignupDraft.idNumber = idNumber.value.trim()
        // The password is saved as typed, without trimming, unlike the other fields.
        SignupDraft.password = password.value

        // The identifier is always the normalized email with type "email"; the phone goes to
        // signupRequest only as its separate phoneRouting argument.
        val (identifier, type) = emailNorm to "email"
        // Nothing in submit sets loading back to false. signupRequest receives loading and
        // error so it can do that and report failures.
        scope.launch {
            signupRequest(navController, identifier, type, context, phoneNorm, loading, error)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(20.dp))
        BrandMark(size = 52.dp)
        Spacer(Modifier.height(6.dp))
        Text("Create your account", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "Affordable calling, anywhere",
            color = MaterialTheme.colorScheme.outline,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(20.dp))

        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it; error.value = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone number") },
            placeholder = { Text("+254712345678") },
            supportingText = { Text("Include your country code") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it; error.value = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            placeholder = { Text("you@mail.example") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))

        Text("Your details", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp))
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = firstName.value,
                onValueChange = { firstName.value = it; error.value = "" },
                modifier = Modifier.weight(1f),
                label = { Text("First name") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
            )
            OutlinedTextField(
                value = lastName.value,
                onValueChange = { lastName.value = it; error.value = "" },
                modifier = Modifier.weight(1f),
                label = { Text("Last name") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
            )
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = idNumber.value,
            onValueChange = { idNumber.value = it; error.value = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("National ID or Passport number") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it; error.value = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            placeholder = { Text("At least 8 characters") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { if (!loading.value) submit() }),
            visualTransformation = if (showPw.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = { showPw.value = !showPw.value }) {
                    Text(if (showPw.value) "HIDE" else "SHOW")
                }
            },
            singleLine = true,
        )

        // An empty string means no error, so the message and its spacer are only laid out when
        // error holds text.
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        Spacer(Modifier.height(16.dp))
        // Email is required, so the verification code is always emailed.
        val destinationHint = when {
            email.value.isBlank() -> "We'll email you the code. Enter your email above."
            else -> "We'll email your code to ${email.value.trim()}"
        }
        Text(destinationHint, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(12.dp))
        // The button is disabled while loading, and onClick checks loading as well.
        Button(
            onClick = { if (!loading.value) submit() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading.value,
        ) {
            // While loading, a spinner replaces the label and the button keeps its 52 dp height.
            if (loading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Create account", fontSize = 16.sp)
            }
        }

        Spacer(Modifier.height(20.dp))
        Divider()
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Already have an account? ",
                color = MaterialTheme.colorScheme.outline, fontSize = 14.sp)
            Text(
                text = "Sign in",
                modifier = Modifier.clickable { navController.popBackStack() },
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Returns the first failing rule's message, or null when the password is acceptable. Rules are
 * checked in order: length, then letter, then digit. Example: "abcdefgh" has 8 characters and
 * letters but no digit, so it returns "Password must contain a digit"; "abc12" stops at the length
 * rule. isLetter and isDigit count Unicode letters and digits, not only ASCII.
 */
private fun validatePassword(pw: String): String? {
    if (pw.length < 8) return "Password must be at least 8 characters"
    if (!pw.any { it.isLetter() }) return "Password must contain a letter"
    if (!pw.any { it.isDigit() }) return "Password must contain a digit"
    return null
}

/**
 * Requests the verification code for the new account and opens the OTP screen. A refusal shows
 * the server's text (cut to 200 characters) and a failure the network message; loading is cleared
 * on every outcome.
 */
internal suspend fun signupRequest(
    navController: NavController,
    identifier: String,
    type: String,
    context: Context,
    phoneRouting: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
) {
    try {
        // The blocking request runs on the IO dispatcher; after withContext returns, execution
        // resumes on the caller's dispatcher, so the state writes and navigate below run there.
        val resp = withContext(Dispatchers.IO) { requestOtpResponse(context, identifier, type, phoneRouting) }
        // loading is cleared before branching, so the button comes back on both the success and
        // refusal paths.
        loading.value = false
        if (resp.isSuccessful) navController.navigate("otp/$identifier/$type")
        else error.value = resp.errorBody()?.string()?.take(200) ?: "Couldn't send the code"
    } catch (e: Throwable) {
        // Any Throwable thrown by the request or by navigate ends up here. The message is cut to
        // 100 characters, and a null message is rendered by the string template as "Network error:
        // null".
        loading.value = false
        error.value = "Network error: ${e.message?.take(100)}"
    }
}
