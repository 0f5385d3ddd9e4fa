/*
 * Drives the profile tab of a running app through AppRule and checks the results both on the
 * screen and in the backend or DataStore. Each test saves a seeded session and opens the tab
 * through openProfile. It then acts on controls by their labels. Settings such as forwarding,
 * recording and codec are saved asynchronously, so the tests wait on the stored or backend value
 * rather than reading it once. Sign-out and account deletion are followed back to the login route,
 * including the cleared token. The push token on FcmService is shared by every test in the JVM, so
 * it is cleared after each one.
 */
package ke.co.satas.call

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.test.ext.junit.runners.AndroidJUnit4
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.push.FcmService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The profile, as the fourth tab of the main screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h3000dp") // the whole profile list on one screen
class ProfileTest {
    @get:Rule val app = AppRule()

    /**
     * fcmToken is a field shared by the whole test JVM, so a value set by one test would still be
     * there in the next unless it is reset here.
     */
    @After fun dropPushToken() { FcmService.fcmToken = null }

    /**
     * The session is saved before launch so that the splash hands over to main. Seeing "Sign out"
     * is taken as the sign that the profile list has been composed.
     */
    private fun openProfile(id: String) {
        app.saveSession(id)
        app.launch()
        app.awaitRoute("main")
        app.click("Profile")
        app.awaitText("Sign out")
    }

    private val dsm get() = DataStoreManager(app.context)

    @Test fun profileShowsAccountAndSavesDisplayName() {
        openProfile("254712345678")
        app.awaitText("Amina Wanjiku")
        app.awaitText("254709100101")
        app.awaitText("KES 250.00")
        app.awaitText("Airtel Kenya") // the rate card, below the links
        // This is read once without waiting, because the rate card's row has already been awaited
        // on the line above.
        assertTrue("KES 3.50/min" in app.texts())
        app.click("Edit")
        app.type("Display name", "Mama Amina")
        app.click("Save")
        app.awaitText("Mama Amina")
        // The stored name is polled rather than read once, since the save can reach DataStore
        // after the screen already shows the new name.
        app.waitUntil { runBlocking { dsm.displayName.first() } == "Mama Amina" }
    }

    @Test fun callForwardingSavedAndErrorKeptInDialog() {
        val brian = "254733111222"
        openProfile(brian)
        app.click("Call forwarding")
        app.awaitText("254711222333") // the saved setting, loaded on opening
        // "12" has two digits, fewer than the seven the backend requires when forwarding is
        // enabled, so the save is refused with HTTP 422.
        app.type("Forward to number", "12")
        app.click("Save")
        app.awaitText("Could not save: HTTP 422")
        // The refused save leaves the backend's earlier setting untouched, while the dialog stays
        // open showing the error.
        assertEquals(true to "254711222333", app.backend.forwarding(brian))
        app.type("Forward to number", "254722555666")
        app.click("Save")
        // The dialog's title text disappearing is the sign that the retried save succeeded and
        // closed it.
        app.waitUntil { "Forward incoming calls" !in app.texts() } // the retry's success closes it
        assertEquals(true to "254722555666", app.backend.forwarding(brian))
    }

    @Test fun codecChoiceAppliedAndSaved() {
        openProfile("254712345678")
        app.waitUntil { LinphoneManager.core != null }
        // Gives the mime types of the audio payloads the Linphone core has enabled, upper-cased so
        // the comparison does not depend on how the core writes them.
        fun enabled() = LinphoneManager.core!!.audioPayloadTypes.filter { it.enabled() }.map { it.mimeType.uppercase() }.toSet()
        app.click("G.711")
        app.waitUntil { runBlocking { dsm.codecPref.first() } == "g711" }
        // G.711 enables both of its variants, PCMU and PCMA, and leaves every other payload
        // disabled.
        assertEquals(setOf("PCMU", "PCMA"), enabled())
        app.click("G.729")
        app.waitUntil { runBlocking { dsm.codecPref.first() } == "g729" }
        assertEquals(setOf("G729"), enabled())
    }

    /** The switch in the "Record outbound calls" row (the row's only toggleable node). */
    private fun recordingSwitch(): SemanticsNode {
        // The walk includes the labelled node itself as well as its whole subtree. first throws if
        // no node in that subtree is toggleable.
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(app.find("Record outbound calls")).first { SemanticsProperties.ToggleableState in it.config }
    }

    /**
     * Reads the state the switch reports in its semantics, so it reflects what is shown on screen
     * rather than the backend's value.
     */
    private fun recordingShownOn() = recordingSwitch().config[SemanticsProperties.ToggleableState] == ToggleableState.On

    private fun tapRecordingSwitch() {
        // Clicks the switch node directly instead of the labelled node that click() would act on.
        // Unlike AppRule.perform it does not idle afterwards; the caller's next wait does that.
        val click = recordingSwitch().config[SemanticsActions.OnClick]
        app.onActivity { click.action!!.invoke() }
    }

    @Test fun recordingOffAtOnceOnOnlyAfterConsent() {
        val amina = "254712345678"
        openProfile(amina)
        app.waitUntil { recordingShownOn() } // the server's setting
        tapRecordingSwitch()
        // Turning recording off needs no confirmation: the screen and the backend both change
        // without any dialog appearing.
        app.waitUntil { !recordingShownOn() && app.backend.recordingEnabled(amina) == false }
        tapRecordingSwitch()
        app.awaitText("Enable call recording?")
        // While the consent dialog is open, the backend still has recording off, so nothing is
        // saved before "Enable" is pressed.
        assertEquals(false, app.backend.recordingEnabled(amina))
        app.click("Enable")
        app.waitUntil { recordingShownOn() && app.backend.recordingEnabled(amina) == true }
    }

    @Test fun signOutBackAtLoginWithSessionGone() {
        val amina = "254712345678"
        openProfile(amina)
        // Waits for SIP registration so that sign-out has an account in the core to remove, which
        // the last line checks.
        app.waitUntil { LinphoneManager.isRegistered() }
        // The token is set on FcmService and also registered directly, so the backend holds it for
        // this account before sign-out happens.
        FcmService.fcmToken = "fcm-token-1"
        runBlocking { ApiClient.registerFcmToken("fcm-token-1") }
        assertTrue("fcm-token-1" in app.backend.fcmTokens(amina))
        app.click("Sign out")
        app.awaitRoute("login")
        assertNull(runBlocking { dsm.token.first() })
        assertNull(ApiClient.authToken)
        // Sign-out removes this token on the backend as well as clearing it on the device.
        assertFalse("fcm-token-1" in app.backend.fcmTokens(amina))
        app.waitUntil { LinphoneManager.core!!.accountList.isEmpty() }
    }

    @Test fun deleteAccountBackAtLoginWithAccountGone() {
        val amina = "254712345678"
        openProfile(amina)
        app.click("Delete account")
        app.awaitText("Delete account?")
        app.click("Delete")
        app.awaitRoute("login")
        assertNull(app.backend.account(amina))
        assertNull(runBlocking { dsm.token.first() })
        assertNull(ApiClient.authToken)
    }

    @Test fun deleteAccountTheServerRefusesKeepsTheSession() {
        openProfile("254712345678")
        // The token saved before the refused delete, compared afterwards to show that the session
        // was kept.
        val token = runBlocking { dsm.token.first() }
        app.backend.reset() // the server no longer knows this session, so the delete gets a 401
        app.click("Delete account")
        app.awaitText("Delete account?")
        app.click("Delete")
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "Could not delete your account. Try again." }
        // A refused delete keeps the app on main instead of sending the user back to login.
        assertEquals("main", app.route())
        assertEquals(token, runBlocking { dsm.token.first() })
    }

    @Test fun supportEmailWithoutAnEmailAppClosesHelp() {
        openProfile("254712345678")
        shadowOf(app.context as Application).checkActivities(true) // no app handles mailto:
        app.click("Help & support")
        app.click("Email")
        // The help dialog closes even though no app could handle the email intent.
        assertFalse("Contact support" in app.texts())
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast())
    }
}
