/*
 * Drives the sign-in, sign-up, OTP and set-password screens end to end through AppRule. It types
 * into labelled fields, clicks labelled buttons, then waits on navigation routes and on-screen
 * text. Each flow reads the code the backend issued through app.backend.lastOtp, then checks the
 * result in the in-memory ApiClient token, SecureStore, DataStoreManager, the backend's account
 * record and the Linphone registration. The OTP screen's code field and terms checkbox have no
 * label, so they are found by walking the Compose semantics trees under the activity's decor view,
 * and their SetText and OnClick actions are invoked directly.
 */
package ke.co.satas.call

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.SecureStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign in with password, sign up, verify OTP and set password. */
@RunWith(AndroidJUnit4::class)
class AuthTest {
    @get:Rule val app = AppRule()

    /**
     * Starts the app fresh and submits the login form. The caller then waits for the route the
     * account leads to: OTP with a second factor, set-password when the account has none, or login
     * again on an error.
     */
    private fun signIn(id: String, password: String) {
        app.launch()
        app.awaitRoute("login")
        app.type("Phone or email", id)
        app.type("Password", password)
        app.click("Sign in")
    }

    @Test
    fun passwordLoginWith2faReachesMain() {
        signIn("+254712345678", "Amina2025")
        app.awaitRoute("otp/{identifier}/{type}")
        tickTerms()
        // The backend keys codes by the number without its plus, so the typed +254712345678 is
        // looked up as 254712345678.
        enterCode(app.backend.lastOtp("254712345678")!!)
        app.awaitRoute("main")
        assertNotNull(ApiClient.authToken)
        // The persisted token must be the very one the client sends, not only a non-null value.
        assertEquals(ApiClient.authToken, SecureStore.getToken(app.context))
        val ds = DataStoreManager(app.context)
        assertEquals("254712345678", runBlocking { ds.lastIdentifier.first() })
        assertEquals("satas100101", runBlocking { ds.sipCredentials.first() }!!.username)
        // Registration finishes asynchronously after the main route appears, so this polls instead
        // of asserting once.
        app.waitUntil { LinphoneManager.isRegistered() }
    }

    @Test
    fun signupWithOtpCreatesAccountAndRegistersSip() {
        app.launch()
        app.awaitRoute("login")
        app.click("Create an account")
        app.awaitRoute("signup")
        app.type("Phone number", "+254700111222")
        // The email is typed in mixed case but looked up below in lower case, so the flow must
        // lower-case it before the backend stores it.
        app.type("Email", "Wanjiru@Example.com")
        app.type("First name", "Wanjiru")
        app.type("Last name", "Njeri")
        app.type("National ID or Passport number", "31234567")
        app.type("Password", "Safari2025")
        app.click("Create account")
        app.awaitRoute("otp/{identifier}/{type}")
        tickTerms()
        enterCode(app.backend.lastOtp("wanjiru@example.com")!!)
        app.awaitRoute("main")
        val acct = app.backend.account("wanjiru@example.com")!!
        // The phone typed with a plus is stored without it.
        assertEquals("254700111222", acct.phone)
        assertEquals("Wanjiru Njeri", acct.fullName)
        assertTrue(acct.hasPassword)
        // The device map records which terms version was accepted when the box was ticked on the
        // OTP screen.
        assertEquals("1.0", acct.device["terms_version"])
        app.waitUntil { LinphoneManager.isRegistered() }
        assertEquals(acct.sipUsername, LinphoneManager.core!!.defaultAccount!!.params.identityAddress!!.username)
        // The NAT policy is applied after registration, so it is polled like the registration
        // itself.
        app.waitUntil { LinphoneManager.core!!.natPolicy?.stunServer == "turn:voip.provider.example:3478" }
    }

    @Test
    fun accountWithoutPasswordSetsOneAndSignsIn() {
        signIn("+254733111222", "Whatever1")
        app.awaitRoute("set-password/{identifier}/{type}")
        // The screen sends the SMS code by itself on arrival, and it echoes the identifier in the
        // form it was typed, with the plus.
        app.awaitText("We sent a 6-digit code by SMS to +254733111222")
        app.type("6-digit code", app.backend.lastOtp("254733111222")!!)
        app.type("New password", "Kisumu2025")
        app.type("Confirm password", "Kisumu2025")
        app.click("Set password & sign in")
        app.awaitRoute("main")
        assertTrue(app.backend.account("254733111222")!!.hasPassword)
        assertEquals(ApiClient.authToken, SecureStore.getToken(app.context))
    }

    @Test
    fun loginChecksAndErrors() {
        // An identifier containing @ but no dot after it is treated as an email and rejected
        // before any request is made.
        signIn("amina@example", "Amina2025")
        app.awaitText("Enter a valid email address")
        // Digits without a leading plus fail the phone format check, even though they are the same
        // number used elsewhere.
        app.type("Phone or email", "254712345678")
        app.click("Sign in")
        app.awaitText("Enter your number with the country code, for example +254712345678 or +14155550100")
        app.type("Phone or email", "+254712345678")
        // Five characters fails the eight-character minimum locally, so the wrong-password message
        // below is the first one that comes from the server.
        app.type("Password", "short")
        app.click("Sign in")
        app.awaitText("Password is at least 8 characters")
        app.type("Password", "Wrong2025")
        app.click("Sign in")
        app.awaitText("Wrong password. Try again, or tap \"Forgot password?\"")
        assertEquals("login", app.route())
        // An identifier with no account sends the user to sign-up with the phone prefilled,
        // instead of showing an error.
        app.type("Phone or email", "+254799000111")
        app.click("Sign in")
        app.awaitRoute("signup")
        // The prefilled value is read from the field's EditableText semantics, since the label
        // alone does not show its content.
        assertEquals("+254799000111", app.find("Phone number").config[SemanticsProperties.EditableText].text)
    }

    @Test
    fun otpNeedsTermsAndTheRightCode() {
        signIn("+254712345678", "Amina2025")
        app.awaitRoute("otp/{identifier}/{type}")
        val code = app.backend.lastOtp("254712345678")!!
        // A correct code is still refused while the terms box is unticked.
        enterCode(code)
        app.awaitText("Please accept the Terms of Service and Privacy Policy to continue.")
        tickTerms()
        // Picks a code that can never equal the real one: if the real code is 000000 it sends
        // 111111, otherwise 000000.
        enterCode(if (code == "000000") "111111" else "000000")
        app.awaitText("Wrong OTP. Try again.")
        assertEquals("otp/{identifier}/{type}", app.route())
        // A failed OTP persists no token.
        assertNull(SecureStore.getToken(app.context))
    }

    @Test
    fun setPasswordChecksAndReset() {
        app.launch()
        app.awaitRoute("login")
        app.type("Phone or email", "+254712345678")
        // Only the identifier is filled in, so the reset path needs no password.
        app.click("Forgot password?")
        app.awaitRoute("set-password/{identifier}/{type}")
        // The code is issued after the route change, so the test waits for it before reading it.
        app.waitUntil { app.backend.lastOtp("254712345678") != null }
        val code = app.backend.lastOtp("254712345678")!!
        // Checks run in this order: code length, a digit in the password, matching confirmation,
        // then the server. Each step below fixes only the field that was just rejected.
        app.type("6-digit code", "1234")
        app.click("Set password & sign in")
        app.awaitText("Enter the 6-digit code")
        app.type("6-digit code", if (code == "000000") "111111" else "000000")
        // Eight letters meet the length rule but have no digit.
        app.type("New password", "abcdefgh")
        app.click("Set password & sign in")
        app.awaitText("Password must contain a digit")
        app.type("New password", "Nairobi2026")
        app.type("Confirm password", "Nairobi2025")
        app.click("Set password & sign in")
        app.awaitText("Passwords don't match")
        app.type("Confirm password", "Nairobi2026")
        app.click("Set password & sign in")
        // The deliberately wrong code reaches the server only once every local check passes.
        app.awaitText("Incorrect or expired code")
        app.type("6-digit code", code)
        app.click("Set password & sign in")
        app.awaitRoute("main")
    }

    @Test
    fun rememberMeOffKeepsNoToken() {
        // Login preferences are seeded before launch so that the login screen opens with them
        // already restored.
        runBlocking { DataStoreManager(app.context).saveLoginPrefs("254712345678", true) }
        app.launch()
        app.awaitRoute("login")
        app.awaitText("+254712345678") // the last identifier and remember-me choice are restored
        // This turns remember-me off from its restored on state.
        app.click("Remember me on this device")
        app.awaitText("You'll be asked to sign in again next time")
        app.type("Password", "Amina2025")
        app.click("Sign in")
        app.awaitRoute("otp/{identifier}/{type}")
        tickTerms()
        enterCode(app.backend.lastOtp("254712345678")!!)
        app.awaitRoute("main")
        assertNotNull(ApiClient.authToken)
        // With remember-me off, the session lives only in ApiClient's memory. SecureStore holds
        // neither the access nor the refresh token, DataStore holds no token, and the off choice
        // itself is saved.
        assertNull(SecureStore.getToken(app.context))
        assertNull(SecureStore.getRefreshToken(app.context))
        assertNull(runBlocking { DataStoreManager(app.context).token.first() })
        assertFalse(runBlocking { DataStoreManager(app.context).rememberMePref.first() })
    }

    // ── The OTP screen's code field has no label and its Terms checkbox no text ──

    private fun enterCode(code: String) {
        // Takes the first node that offers SetText, which relies on the code field coming first in
        // tree order on the OTP screen. The action runs on the activity's thread, and settle lets
        // the screen react.
        val set = otpNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText]
        app.onActivity { set.action!!.invoke(AnnotatedString(code)) }
        app.settle(100)
    }

    private fun tickTerms() {
        // The checkbox is the first node that carries a ToggleableState. Its OnClick toggles it,
        // just like a tap.
        val click = otpNodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick]
        app.onActivity { click.action!!.invoke() }
        app.settle(100)
    }

    /**
     * Collects every semantics node by finding each Compose root (RootForTest) in the view
     * hierarchy and walking it depth first, parents before children. It runs inside onActivity so
     * the tree is read on the activity's thread.
     */
    private fun otpNodes(): List<SemanticsNode> = app.onActivity { activity ->
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        fun roots(v: View): List<RootForTest> = when (v) {
            is RootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        roots(activity.window.decorView).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        out
    }
}
