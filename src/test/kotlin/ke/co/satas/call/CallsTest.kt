/*
 * Exercises calling. It places outgoing calls from the dialer and checks that in-call controls
 * reach the Linphone core. Incoming calls are followed through the screens, the notifications, the
 * lock-screen window flags and the Telecom Connection, and registration status through the top bar
 * and the foreground-service notification. Tests start from a saved session, create calls with the
 * core's simulateIncomingCall and terminate, and cut the network by calling the app's one
 * registered ConnectivityManager callback. SipForegroundService exists only after startService
 * builds it from the start intent the app queued, and stopService destroys it after each test. The
 * ringing and ongoing notifications are read by ids 2001 and 1000.
 */
package ke.co.satas.call

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.telecom.Connection
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.MediaEncryption
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The calling end, in-call controls, incoming calls and SIP status. */
@RunWith(AndroidJUnit4::class)
class CallsTest {
    @get:Rule val app = AppRule()
    private var service: ServiceController<SipForegroundService>? = null

    @After fun stopService() {
        service?.destroy()
    }

    @Test fun dialledCallConnectsAndInCallControlsReachTheCore() {
        startRegistered()
        dialAndCall("0712345678")
        // A timer reading one second shows that the call connected, not just that the screen
        // opened.
        app.awaitText("Satas · 00:01")
        val core = LinphoneManager.core!!
        val call = core.currentCall!!
        // The local form 0712345678 goes into the SIP URI unchanged, with no country code added.
        assertEquals("sip:0712345678@voip.provider.example", call.remoteAddress.asStringUriOnly())
        // The outgoing call must negotiate SRTP.
        assertEquals(MediaEncryption.SRTP, call.params.mediaEncryption)

        app.click("Mute")
        assertFalse(core.isMicEnabled)
        app.click("Unmute")
        assertTrue(core.isMicEnabled)
        app.click("Speaker")
        assertEquals(AudioDevice.Type.Speaker, core.outputAudioDevice!!.type)
        // Speaker is a toggle: a second press returns output to the earpiece.
        app.click("Speaker")
        assertEquals(AudioDevice.Type.Earpiece, core.outputAudioDevice!!.type)
        app.click("Keypad")
        "5#".forEach { press(it.toString()) }
        // dtmfSent accumulates each tone in order, so two key presses read back as one string.
        assertEquals("5#", call.dtmfSent)

        app.click("End call")
        app.awaitRoute("main")
        // The main route can appear before the core has released the call, hence the poll.
        app.waitUntil { core.calls.isEmpty() }
    }

    @Test fun incomingCallRingsAnswersAndDeclines() {
        startRegistered()
        startService()
        val telecom = shadowOf(app.context.getSystemService(TelecomManager::class.java))
        val core = LinphoneManager.core!!

        core.simulateIncomingCall("0712345678")
        app.awaitRoute("incoming/{number}")
        assertTrue(app.texts().containsAll(listOf("0712345678", "Incoming…")))
        assertEquals("From: 0712345678", incomingNotification()?.extras?.getCharSequence(Notification.EXTRA_TEXT))
        assertNotNull(notificationManager().getNotificationChannel(incomingNotification()!!.channelId))
        // The flags are ordered as show-over-lock-screen, turn-screen-on and keep-screen-on. All
        // three are set while ringing, only turn-screen-on is cleared on answer, and all are
        // cleared once the call ends.
        assertEquals(listOf(true, true, true), callWindow())

        app.click("Answer")
        app.awaitRoute("incall/{number}")
        app.awaitText("Satas · 00:01")
        // Answering removes the ringing notification.
        assertNull(incomingNotification())
        assertEquals(listOf(true, false, true), callWindow())
        // Telecom hands the connection over after the answer: it turns active at once.
        val conn = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        assertEquals(Connection.STATE_ACTIVE, conn.state)
        app.click("End call")
        app.awaitRoute("main")
        app.waitUntil { conn.state == Connection.STATE_DISCONNECTED }
        assertEquals(listOf(false, false, false), callWindow())

        core.simulateIncomingCall("0722000333")
        app.awaitRoute("incoming/{number}")
        app.click("Decline")
        app.awaitRoute("main")
        // Core cleanup and notification removal happen separately, so both are awaited together.
        app.waitUntil { core.calls.isEmpty() && incomingNotification() == null }
        // Telecom hands the connection over only after the call has ended: it is settled at once.
        val late = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        assertEquals(Connection.STATE_DISCONNECTED, late.state)
    }

    @Test fun telecomAnswerAndHangUpDriveTheCallScreens() {
        startRegistered()
        val telecom = shadowOf(app.context.getSystemService(TelecomManager::class.java))
        LinphoneManager.core!!.simulateIncomingCall("0712345678")
        app.awaitRoute("incoming/{number}")
        val conn = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        // Before the system's answer, the connection mirrors the ringing call.
        assertEquals(Connection.STATE_RINGING, conn.state)

        conn.onAnswer()                       // the system's accept button
        app.awaitRoute("incall/{number}")
        app.awaitText("Satas · 00:0")
        assertEquals(Connection.STATE_ACTIVE, conn.state)

        conn.onDisconnect()                   // the system's hang-up
        app.awaitRoute("main")
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
        app.waitUntil { LinphoneManager.core!!.calls.isEmpty() }
    }

    @Test fun callsEndedByTheOtherSideOrFailingLeaveTheCallScreens() {
        startRegistered()
        startService()
        val core = LinphoneManager.core!!
        val telecom = shadowOf(app.context.getSystemService(TelecomManager::class.java))

        // The caller gives up while it rings
        val ringing = core.simulateIncomingCall("0712345678")
        app.awaitRoute("incoming/{number}")
        val conn = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        // Ending the core's call plays the caller hanging up: the screen, the connection and the
        // notification must all clear.
        ringing.terminate()
        app.awaitRoute("main")
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
        assertNull(incomingNotification())

        // The far end hangs up a connected call
        dialAndCall("0712345678")
        app.awaitText("Satas · 00:0")
        core.currentCall!!.terminate()
        app.awaitRoute("main")

        // No network: the call fails and the in-call screen closes at once
        val cm = app.context.getSystemService(ConnectivityManager::class.java)!!
        // single() also asserts that the app registered exactly one network callback. onLost on it
        // drops the SIP registration.
        shadowOf(cm).networkCallbacks.single().onLost(cm.activeNetwork!!)
        app.waitUntil { !LinphoneManager.isRegistered() }
        val states = mutableListOf<String>()
        // Records every state name, so the assertion below also proves that no other state came
        // between Error and Released.
        val listener = { state: String, _: String -> states += state }
        LinphoneManager.addCallStateListener(listener)
        app.click("Call")                     // the number is still in the field
        app.waitUntil { "Released" in states }
        LinphoneManager.removeCallStateListener(listener)
        assertEquals(listOf("Error", "Released"), states)
        app.awaitRoute("main")
    }

    @Test fun ringingNotificationOpensTheIncomingScreenWhenTheAppIsClosed() {
        app.saveSession("254712345678")
        // No activity is launched before the call arrives; only the saved session is in place.
        app.waitUntil { LinphoneManager.isRegistered() }
        startService()
        LinphoneManager.core!!.simulateIncomingCall("0712345678")
        app.waitUntil { incomingNotification() != null }
        // The full-screen intent carries the caller under pending_incoming_call, and launching
        // with it must open the incoming screen directly.
        val intent = shadowOf(incomingNotification()!!.fullScreenIntent).savedIntent
        assertEquals("0712345678", intent.getStringExtra("pending_incoming_call"))

        app.launch(intent)
        app.awaitRoute("incoming/{number}")
        app.click("Decline")
        app.awaitRoute("main")
        app.waitUntil { LinphoneManager.core!!.calls.isEmpty() }
    }

    @Test fun registrationEventsDriveTopBarAndServiceNotification() {
        startRegistered()
        startService()
        // Both the top bar and the ongoing notification must show the same status.
        app.waitUntil { app.texts().contains("Online") && ongoingText() == "Online" }

        val cm = app.context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(network)
        app.waitUntil { app.texts().contains("Offline") && ongoingText() == "Offline" }

        // The same network returning brings the registration back online without a restart.
        callback.onAvailable(network)
        app.waitUntil { app.texts().contains("Online") && ongoingText() == "Online" }
    }

    /** Amina (KES 250) signed in, on "main", her SIP account registered. */
    private fun startRegistered() {
        // The session is saved before launch, so the app opens signed in and skips login.
        app.saveSession("254712345678")
        app.launch()
        app.awaitRoute("main")
        app.waitUntil { LinphoneManager.isRegistered() }
    }

    /** Keys [digits] into the dialer and presses Call. */
    private fun dialAndCall(digits: String) {
        digits.forEach { press(it.toString()) }
        app.click("Call")
        app.awaitRoute("incall/{number}")
    }

    /** Shown over the lock screen, turning the screen on, keeping it on. */
    private fun callWindow(): List<Boolean> = app.onActivity {
        // The first two flags come from Robolectric's activity shadow. Keep-screen-on is read from
        // the window's own flag bits.
        listOf(shadowOf(it).showWhenLocked, shadowOf(it).turnScreenOn,
            it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    /** Starts SipForegroundService as the system does for SatasApp's startForegroundService. */
    private fun startService() {
        val shadowApp = shadowOf(app.context as Application)
        // Robolectric records a service start instead of running it, so the test waits for the
        // recorded intent and then builds the service itself.
        app.waitUntil { shadowApp.peekNextStartedService() != null }
        val intent = shadowApp.nextStartedService
        assertEquals(SipForegroundService::class.java.name, intent.component!!.className)
        // The service is created and started with the captured intent, flags 0 and start id 1,
        // which runs its onStartCommand as a system start would.
        service = Robolectric.buildService(SipForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    private fun notificationManager() = app.context.getSystemService(NotificationManager::class.java)!!

    private fun notifications() = shadowOf(notificationManager())

    private fun incomingNotification(): Notification? = notifications().getNotification(2001)

    /**
     * Returns null when no ongoing notification is showing.
     */
    private fun ongoingText(): String? =
        notifications().getNotification(1000)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Clicks the clickable node showing [text]: the dialer's number display shows the same digits. */
    private fun press(text: String) {
        // Searches every Compose root for the first clickable node whose texts include the key.
        // Requiring OnClick skips the number display, which shows the same digits.
        val click = app.onActivity { activity ->
            fun roots(v: View): List<RootForTest> = when (v) {
                is RootForTest -> listOf(v)
                is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
                else -> emptyList()
            }
            fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
            roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }.first {
                SemanticsActions.OnClick in it.config &&
                    it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == text }
            }.config[SemanticsActions.OnClick]
        }
        app.onActivity { click.action!!.invoke() }
        app.waitUntil { true }
    }
}
