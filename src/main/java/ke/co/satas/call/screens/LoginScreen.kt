/*
 * Sign-in screen that checks a phone or email identifier and a password before handing them to
 * loginSubmit, with helpers that normalise and validate phone numbers and emails. LoginScreen
 * restores the saved "Remember me" choice and last identifier once, then keeps form state in
 * remembered MutableState holders. The error, loading, remember-me and password holders are passed
 * as objects to loginSubmit so it can update the form from its coroutine. The same identifier
 * checks gate sign-in and the set-password route, and the signup link copies the typed identifier
 * into SignupDraft before navigating.
 */
package ke.co.satas.call.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.SatasApp
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.SignupDraft
import ke.co.satas.call.ui.theme.BrandMark
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/** Normalise a phone to E.164 digits (no "+"). */
fun normalizePhone(input: String): String {
    // Every non-digit, including a leading "+", is dropped, so "+254 712-345-678" becomes
    // "254712345678", and the 10-digit local form "0712345678" is rewritten to the same 12 digits.
    var d = input.trim().replace(Regex("[^\\d]"), "")
    if (d.length == 10 && d.startsWith("0")) d = "254" + d.substring(1) // Kenyan local -> E.164
    return d
}

// Demand an explicit '+' country code with a clear single-line hint rather than
// assuming one country.
const val COUNTRY_CODE_HINT =
    "Enter your number with the country code, for example +254712345678 or +14155550100"

/**
 * Accepts 7 to 15 digits whose first digit is not zero: "254712345678" (12 digits) passes, while a
 * 5-digit "71234" fails.
 */
val PHONE_RE = Regex("^[1-9]\\d{6,14}$")
val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Checks the raw text because normalizePhone drops the "+". Spaces, hyphens and parentheses are
 * removed first, so "(+254) 712" counts as having a code, while "0712345678" is rejected even
 * though normalizePhone would rewrite it.
 */
fun missingCountryCode(raw: String): Boolean =
    !raw.trim().replace(Regex("[\\s\\-()]"), "").startsWith("+")

// Display a phone number with its leading "+" so login shows the +CCC form even if
// DataStore holds the bare digits. Never prepends to a blank identifier, an email,
// or one that already starts with "+".
fun withPlus(digits: String): String =
    if (digits.isNotBlank() && !digits.contains("@") && !digits.startsWith("+")) "+$digits"
    else digits

/**
 * Sign-in form. Phone or email is validated locally before loginSubmit is launched.
 */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // These values use remember, so they survive recomposition but start again from their initial
    // values when the screen re-enters composition.
    var identifier   by remember { mutableStateOf("") }
    // Password, remember-me, error and loading keep their MutableState holder as well as a
    // delegate, so loginSubmit can read and write the same state the fields show.
    val passwordState = remember { mutableStateOf("") }
    var password     by passwordState
    var showPw       by remember { mutableStateOf(false) }
    val rememberMeState = remember { mutableStateOf(true) }
    var rememberMe   by rememberMeState
    val errorState = remember { mutableStateOf("") }
    var error        by errorState
    val loadingState = remember { mutableStateOf(false) }
    var loading      by loadingState
    // Read once when the screen is first composed; an empty string means there is no saved crash
    // and no dialog.
    var crashLog     by remember { mutableStateOf(SatasApp.getLastCrash(context) ?: "") }

    // Restore the last "Remember me" choice and pre-fill the identifier field
    // with the last stored identifier if the field is still empty.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. If either read throws, the defaults stay in place:
        // remember-me on and an empty field.
        try {
            val ds = DataStoreManager(context)
            // first() takes the current stored value once rather than collecting further updates.
            val prevRm = ds.rememberMePref.first()
            val prevId = ds.lastIdentifier.first()
            // Assigned only after both reads succeed, so a failing lastIdentifier read also leaves
            // rememberMe at its default.
            rememberMe = prevRm
            // The blank check keeps any text the user typed before the stored values arrived.
            if (!prevId.isNullOrBlank() && identifier.isBlank()) identifier = withPlus(prevId)
        } catch (e: Throwable) { /* keep default */ }
    }

    // Checks run in order and the first failure sets error and returns without launching anything.
    // For example, "+1 415 555 0100" normalises to "14155550100", keeps its "+", and passes as a
    // phone.
    fun submit() {
        val (idNorm, idType) = normaliseIdentifier(identifier)
        when (idType) {
            "email" -> if (!EMAIL_RE.matches(idNorm)) { error = "Enter a valid email address"; return }
            else    -> if (missingCountryCode(identifier) || !PHONE_RE.matches(idNorm)) { error = COUNTRY_CODE_HINT; return }
        }
        // The password is only checked after the identifier, so an identifier message takes
        // priority.
        if (password.length < 8) { error = "Password is at least 8 characters"; return }

        keyboard?.hide()
        error   = ""
        // The order matters. loading is set before the launch, so the button disables in the same
        // frame. loginSubmit reports back through errorState and loadingState.
        loading = true
        // The coroutine belongs to the composition's scope and is cancelled if LoginScreen leaves
        // composition before loginSubmit finishes.
        scope.launch { loginSubmit(idType, idNorm, navController, context, errorState, loadingState, rememberMeState, passwordState) }
    }

    // If the previous run crashed, show the saved trace in a dialog.
    if (crashLog.isNotEmpty()) {
        // All three dismiss paths clear both the stored trace and the local copy, so the dialog
        // does not return on recomposition or on the next launch.
        AlertDialog(
            onDismissRequest = {
                SatasApp.clearCrash(context)
                crashLog = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    SatasApp.clearCrash(context)
                    crashLog = ""
                }) { Text("Dismiss") }
            },
            dismissButton = {
                TextButton(onClick = {
                    SatasApp.clearCrash(context)
                    crashLog = ""
                }) { Text("Just retry") }
            },
            title = { Text("The app crashed last run", color = MaterialTheme.colorScheme.error) },
            text  = {
                Column {
                    Text("The app crashed on the previous run. Trace:", fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color  = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        // Only the first 1500 characters are shown, scrolled inside a fixed
                        // 220dp-high box.
                        Text(
                            text = crashLog.take(1500),
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(8.dp).height(220.dp).verticalScroll(rememberScrollState())
                        )
                    }
                }
            }
        )
    }

    // The whole form scrolls vertically, so every field and link stays reachable on short screens.
    Column(
        modifier            = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(24.dp))
        BrandMark(56.dp)
        Spacer(Modifier.height(8.dp))
        Text("Satas Call", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Sign in to your account", color = MaterialTheme.colorScheme.outline, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))

        // Each edit clears the error message. The keyboard switches to the email layout as soon as
        // the text contains "@".
        OutlinedTextField(
            value              = identifier,
            onValueChange      = { identifier = it; error = "" },
            modifier           = Modifier.fillMaxWidth(),
            label              = { Text("Phone or email") },
            placeholder        = { Text("+254712345678 or name@gmail.com") },
            singleLine         = true,
            keyboardOptions    = KeyboardOptions(
                keyboardType = if (identifier.contains("@")) KeyboardType.Email else KeyboardType.Phone,
                imeAction    = ImeAction.Next
            )
        )
        Spacer(Modifier.height(12.dp))

        // The Done action calls submit directly and does not check loading, unlike the button's
        // onClick.
        OutlinedTextField(
            value              = password,
            onValueChange      = { password = it; error = "" },
            modifier           = Modifier.fillMaxWidth(),
            label              = { Text("Password") },
            singleLine         = true,
            trailingIcon       = {
                TextButton(onClick = { showPw = !showPw }) {
                    Text(if (showPw) "Hide" else "Show", fontSize = 12.sp)
                }
            },
            visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions      = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions      = KeyboardActions(onDone = { submit() })
        )

        Spacer(Modifier.height(10.dp))
        // The whole row toggles the flag, and the checkbox sets it too. The choice stays in memory
        // and reaches loginSubmit only through rememberMeState.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier          = Modifier.fillMaxWidth().clickable { rememberMe = !rememberMe }
        ) {
            Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
            Spacer(Modifier.width(4.dp))
            Column {
                Text("Remember me on this device", fontSize = 14.sp)
                Text(
                    if (rememberMe) "Stay signed in until you tap Sign out"
                    else            "You'll be asked to sign in again next time",
                    color = MaterialTheme.colorScheme.outline, fontSize = 11.sp
                )
            }
        }

        // The error line takes space only while a message is set.
        if (error.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        Spacer(Modifier.height(20.dp))

        // Guarded twice: enabled greys the button out, and onClick still checks loading before
        // calling submit.
        Button(
            onClick  = { if (!loading) submit() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled  = !loading
        ) {
            if (loading) {
                CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            } else {
                Text("Sign in", fontSize = 16.sp)
            }
        }

        Spacer(Modifier.height(16.dp))

        // Forgot password — opens set-password for the typed identifier.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Forgot password?",
                modifier = Modifier.clickable {
                    // Uses the same checks as submit, so the set-password screen only ever
                    // receives a normalised identifier of a known type.
                    val (idNorm, idType) = normaliseIdentifier(identifier)
                    val identifierOk = (idType == "email" && EMAIL_RE.matches(idNorm))
                            || (idType == "phone" && !missingCountryCode(identifier) && PHONE_RE.matches(idNorm))
                    if (identifierOk) {
                        navController.navigate("set-password/${idNorm}/${idType}")
                    } else {
                        // A blank field normalises to type "phone" with empty digits, so it gets
                        // the general prompt. An invalid email such as "a@b" also gets the general
                        // prompt, while a non-blank bad phone gets COUNTRY_CODE_HINT.
                        error = when {
                            idType == "phone" && identifier.isNotBlank() -> COUNTRY_CODE_HINT
                            else -> "Enter your phone or email first, then tap Forgot password"
                        }
                    }
                },
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(24.dp))
        Divider()
        Spacer(Modifier.height(16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("New here? ", color = MaterialTheme.colorScheme.outline, fontSize = 14.sp)
            Text(
                "Create an account",
                modifier   = Modifier.clickable {
                    // Carry whatever the user typed into the signup form so they
                    // don't have to retype it.
                    val (idNorm, idType) = normaliseIdentifier(identifier)
                    // Both draft fields are overwritten on every tap, so the field of the other
                    // type is reset to empty, and nothing is validated here.
                    SignupDraft.phone = if (idType == "phone" && idNorm.isNotBlank()) idNorm else ""
                    SignupDraft.email = if (idType == "email" && idNorm.isNotBlank()) idNorm else ""
                    navController.navigate("signup")
                },
                color      = MaterialTheme.colorScheme.primary,
                fontSize   = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

private fun normaliseIdentifier(raw: String): Pair<String, String> {
    val s = raw.trim()
    return if (s.contains("@")) s.lowercase() to "email" else normalizePhone(s) to "phone"
}
