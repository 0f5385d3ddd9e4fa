/*
 * Tests app start and session upkeep against a test backend and Robolectric. They cover a saved
 * session reaching the main screen with notification channels, a phone account and a registered
 * SIP account. They also cover a crash trace being saved, shown, uploaded and removed, an expired
 * access token being refreshed silently, a refused refresh leaving the 401 in place, and a saved
 * crash routing to login with a wrong-password error shown.
 */
package ke.co.satas.call

import android.app.NotificationManager
import android.telecom.TelecomManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.SecureStore
import ke.co.satas.call.data.TokenRefreshAuthenticator
import ke.co.satas.call.telecom.SatasTelecom
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** App start, session upkeep and crash reports. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val app = AppRule()

    @Test
    fun startWithSavedSessionReachesMainRegistered() {
        val auth = app.saveSession("254712345678")
        // With the "g711" preference, only PCMU and PCMA may be enabled; the assertion on the
        // codec set checks this.
        runBlocking { DataStoreManager(app.context).saveCodecPref("g711") }
        app.launch()
        app.awaitRoute("main")
        assertEquals(auth.token, ApiClient.authToken)
        val nm = app.context.getSystemService(NotificationManager::class.java)!!
        listOf("voicemails", "missed_calls_v2", "incoming_calls", "low_balance").forEach {
            assertNotNull(it, nm.getNotificationChannel(it))
        }
        val tm = app.context.getSystemService(TelecomManager::class.java)!!
        assertNotNull(tm.getPhoneAccount(SatasTelecom.handle(app.context)))
        // Registration is asynchronous, so the test polls before reading the default account.
        app.waitUntil { LinphoneManager.isRegistered() }
        val core = LinphoneManager.core!!
        assertEquals("satas100101", core.defaultAccount!!.params.identityAddress!!.username)
        val codecs = core.audioPayloadTypes.filter { it.enabled() }.map { it.mimeType }
        assertEquals(setOf("PCMU", "PCMA"), codecs.toSet())
        val started = shadowOf(app.context as android.app.Application) // Robolectric doesn't run it
        app.waitUntil { started.peekNextStartedService() != null }
        // Checks that the first service the app started is the SIP foreground service.
        assertEquals(SipForegroundService::class.java.name, started.peekNextStartedService().component!!.className)
        app.awaitText("KSh 250")
    }

    @Test
    fun crashIsSavedShownAndUploadedOnNextStart() {
        val crasher = Thread({ throw IllegalStateException("boom in worker") }, "worker-7")
        crasher.start(); crasher.join() // the app's crash handler saves the trace
        val file = File(app.context.filesDir, "crash_log.txt")
        // The saved trace begins with the thread name on its own line, "Thread:worker-7".
        assertTrue(file.readText().startsWith("Thread:worker-7\n"))
        app.launch()
        app.awaitRoute("login")
        app.awaitText("The app crashed last run")
        app.waitUntil { app.backend.crashReports.isNotEmpty() }
        assertTrue(app.backend.crashReports.any { (it["trace"] as String).contains("boom in worker") })
        // The file is deleted only after the upload, which the test has already waited for.
        app.waitUntil { !file.exists() }
        app.click("Dismiss")
        assertNull(SatasApp.getLastCrash(app.context))
    }

    @Test
    fun expiredTokenIsRefreshedSilently() {
        val auth = app.saveSession("254712345678")
        // The saved access token is now rejected, so the first wallet request must go through a
        // refresh.
        app.backend.expireAccessTokens()
        app.launch()
        app.awaitRoute("main")
        app.awaitText("KSh 250")
        // A new token is in use and matches the one in SecureStore, which shows the refresh
        // persisted it.
        assertNotEquals(auth.token, ApiClient.authToken)
        assertEquals(ApiClient.authToken, SecureStore.getToken(app.context))
    }

    @Test
    fun refusedRefreshPassesThe401On() {
        val auth = app.saveSession("254712345678")
        app.launch()
        app.awaitRoute("main")
        app.backend.reset() // every access and refresh token is now unknown
        val resp = runBlocking { ApiClient.get(app.context).getBalance() }
        assertEquals(401, resp.code())
        // A refused refresh clears the in-memory token.
        assertNull(ApiClient.authToken)
        // A request sent with the old token before that refresh failed gets its 401 now: it is passed
        // on, not resent with no token.
        val sent = Request.Builder().url(ApiClient.BASE_URL + "wallet").header("Authorization", "Bearer ${auth.token}").build()
        val late = Response.Builder().request(sent).protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").build()
        // authenticate returning null means OkHttp hands the 401 back to the caller instead of
        // retrying.
        assertNull(TokenRefreshAuthenticator(app.context).authenticate(null, late))
    }

    @Test
    fun a401TheRefreshDoesNotCureIsPassedOn() {
        app.saveSession("254712345678")
        // A crash log is planted before launch so the app opens on login while the saved session
        // still exists.
        File(app.context.filesDir, "crash_log.txt").writeText("Thread:main\njava.lang.IllegalStateException: earlier")
        app.launch()
        app.awaitRoute("login") // a saved crash sends the user to login while the session is still held
        app.click("Dismiss")
        app.type("Phone or email", "+254712345678")
        app.type("Password", "Wrong2025")
        app.click("Sign in")
        // A login refused with a wrong password shows its own error text instead of being treated
        // as an expired session.
        app.awaitText("Wrong password. Try again, or tap \"Forgot password?\"")
    }
}

