package ke.co.satas.call

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import ke.co.satas.call.push.FcmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Hands a data push to FcmService, as Firebase does on the device. */
internal fun push(vararg data: Pair<String, String>) =
    Robolectric.buildService(FcmService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

@RunWith(AndroidJUnit4::class)
class FcmServiceTest {
    @get:Rule val app = AppRule()

    private fun startSignedIn() {
        app.saveSession(AMINA)
        app.launch()
        app.awaitRoute("main")
        app.waitUntil { LinphoneManager.isRegistered() }
    }

    @Test
    fun newTokenReachesLinphoneAndBackend() {
        startSignedIn()
        Robolectric.buildService(FcmService::class.java).create().get().onNewToken("fcm-token-7")
        assertEquals("fcm-token-7", FcmService.fcmToken)
        assertTrue(LinphoneManager.core!!.defaultAccount!!.params.contactUriParameters!!.contains("pn-prid=fcm-token-7"))
        app.waitUntil { "fcm-token-7" in app.backend.fcmTokens(AMINA) }
    }

    @Test
    fun callAndBalancePushes() {
        startSignedIn()
        System.err.println("VOICEDBG 1")
        val nm = shadowOf(app.context.getSystemService(NotificationManager::class.java))
        System.err.println("VOICEDBG 2")
        val core = LinphoneManager.core!!
        System.err.println("VOICEDBG 3")

        core.setNetworkReachable(false)
        System.err.println("VOICEDBG 4")
        push("type" to "incoming_call", "caller_id" to "254722456789", "call_uuid" to "c1")
        System.err.println("VOICEDBG 5")
        val ring = nm.getNotification(2001)
        System.err.println("VOICEDBG 6")
        assertEquals("incoming_calls", ring.channelId)
        System.err.println("VOICEDBG 7")
        assertEquals("254722456789", shadowOf(ring.fullScreenIntent).savedIntent.getStringExtra("pending_incoming_call"))
        System.err.println("VOICEDBG 8")
        assertTrue(core.isNetworkReachable)
        System.err.println("VOICEDBG 9")

        push("type" to "missed_call", "caller_id" to "254733111222", "call_uuid" to "c2")
        System.err.println("VOICEDBG 10")
        assertEquals("missed_calls_v2", nm.getNotification("c2".hashCode()).channelId)
        System.err.println("VOICEDBG 11")

        core.setNetworkReachable(false)
        System.err.println("VOICEDBG 12")
        push("type" to "something_new")                 // unknown types wake Linphone too
        System.err.println("VOICEDBG 13")
        assertTrue(core.isNetworkReachable)
        System.err.println("VOICEDBG 14")

        push("type" to "low_balance", "balance_kes" to "12")
        System.err.println("VOICEDBG 15")
        val low = nm.getNotification(3001)
        System.err.println("VOICEDBG 16")
        assertEquals("low_balance", low.channelId)
        System.err.println("VOICEDBG 17")
        val open = shadowOf(low.contentIntent).savedIntent
        System.err.println("VOICEDBG 18")
        app.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        System.err.println("VOICEDBG 19")
        app.awaitRoute("wallet")
        System.err.println("VOICEDBG 20")
    }

    @Test
    fun voicemailPushShowsInBadgeAndList() {
        startSignedIn()
        push("type" to "voicemail", "voicemail_id" to "201", "caller_id" to "254722456789", "duration_sec" to "23")
        app.waitUntil { app.badge("Voicemails") == "1" }
        app.click("Voicemails")
        app.awaitText("254722456789")
    }
}
