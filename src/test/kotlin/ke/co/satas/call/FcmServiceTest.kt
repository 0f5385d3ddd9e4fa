/*
 * Feeds Firebase messaging events to FcmService as Firebase does, using services built by
 * Robolectric. A new token must reach the Linphone account's contact parameters and the backend.
 * Data pushes, chosen by their type key, raise notifications, make Linphone's network reachable
 * again, open the wallet from a tap, or add a voicemail. fcmPush builds a fresh service for each
 * message and sends the given pairs as its data.
 */
package ke.co.satas.call

import android.app.NotificationManager
import android.content.Intent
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
internal fun fcmPush(vararg data: Pair<String, String>) =
    Robolectric.buildService(FcmService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

@RunWith(AndroidJUnit4::class)
class FcmServiceTest {
    @get:Rule val app = AppRule()

    private fun startSignedIn() {
        // Gets a signed-in, registered app on main before any push, so pushes act on a live core
        // and screen.
        app.saveSession(AMINA_PHONE)
        app.launch()
        app.awaitRoute("main")
        app.waitUntil { LinphoneManager.isRegistered() }
    }

    @Test
    fun newTokenReachesLinphoneAndBackend() {
        startSignedIn()
        // A new service instance handles the token. It is then read from FcmService's companion,
        // so it outlives the instance.
        Robolectric.buildService(FcmService::class.java).create().get().onNewToken("fcm-token-7")
        assertEquals("fcm-token-7", FcmService.fcmToken)
        // The token is carried to Linphone as the pn-prid contact URI parameter.
        assertTrue(LinphoneManager.core!!.defaultAccount!!.params.contactUriParameters!!.contains("pn-prid=fcm-token-7"))
        // The upload to the backend is asynchronous, so it is polled.
        app.waitUntil { "fcm-token-7" in app.backend.fcmTokens(AMINA_PHONE) }
    }

    @Test
    fun callAndBalancePushes() {
        startSignedIn()
        val nm = shadowOf(app.context.getSystemService(NotificationManager::class.java))
        val core = LinphoneManager.core!!

        // The network is marked unreachable first, so the assertion below shows that the push set
        // it back.
        core.setNetworkReachable(false)
        fcmPush("type" to "incoming_call", "caller_id" to "254722456789", "call_uuid" to "c1")
        val ring = nm.getNotification(2001)
        assertEquals("incoming_calls", ring.channelId)
        assertEquals("254722456789", shadowOf(ring.fullScreenIntent).savedIntent.getStringExtra("pending_incoming_call"))
        assertTrue(core.isNetworkReachable)

        fcmPush("type" to "missed_call", "caller_id" to "254733111222", "call_uuid" to "c2")
        // Missed-call notifications use the hash of call_uuid as their id, so each call gets its
        // own.
        assertEquals("missed_calls_v2", nm.getNotification("c2".hashCode()).channelId)

        core.setNetworkReachable(false)
        fcmPush("type" to "something_new")                 // unknown types wake Linphone too
        assertTrue(core.isNetworkReachable)

        fcmPush("type" to "low_balance", "balance_kes" to "12")
        val low = nm.getNotification(3001)
        assertEquals("low_balance", low.channelId)
        // The low-balance notification's tap intent targets MainActivity. Its extras are what
        // route the app to the wallet.
        val open = shadowOf(low.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Delivered to the running activity, as SINGLE_TOP does; its extras ride on the launch
        // intent, which ActivityScenario follows the activity by.
        fun tap() = app.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(it.intent).putExtras(open)) }
        tap()
        app.awaitRoute("wallet")
        app.click("Back")
        app.awaitRoute("main")
        tap() // a second tap opens the wallet again
        app.awaitRoute("wallet")
    }

    @Test
    fun voicemailPushShowsInBadgeAndList() {
        startSignedIn()
        fcmPush("type" to "voicemail", "voicemail_id" to "201", "caller_id" to "254722456789", "duration_sec" to "23")
        // The badge updates asynchronously after the push, so it is polled.
        app.waitUntil { app.badge("Voicemails") == "1" }
        app.click("Voicemails")
        app.awaitText("254722456789")
    }
}
