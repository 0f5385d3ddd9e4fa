/*
 * Handles Firebase Cloud Messaging pushes for the calling app. onMessageReceived switches on the
 * data "type" key: it posts OS notifications for incoming calls, missed calls and low balance,
 * caches voicemails and announcements in their repositories, and wakes LinphoneManager for
 * incoming calls and for any unrecognised type. onNewToken stores the token in the companion's
 * fcmToken, passes it to LinphoneManager and uploads it to the backend on an IO coroutine. Each
 * notification helper catches and logs its own failures instead of throwing them back into the
 * message handler.
 */
package ke.co.satas.call.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.time.Instant

import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.MainActivity
import ke.co.satas.call.R
import ke.co.satas.call.SipForegroundService
import ke.co.satas.call.data.Announcement
import ke.co.satas.call.data.AnnouncementsRepository
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.Voicemail
import ke.co.satas.call.data.VoicemailsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FcmService — receives FCM pushes from the backend.
 *
 * Incoming calls post a full-screen notification and wake Linphone;
 * voicemails and announcements are cached in their repositories;
 * missed calls and low balance post OS notifications.
 *
 * The FCM token is uploaded to the backend via ApiClient.registerFcmToken()
 * whenever a new token is issued (onNewToken).
 */
class FcmService : FirebaseMessagingService() {

    /**
     * Members here are reachable without an FcmService instance, so the cached token and the
     * incoming-call notification helper can be used from other components.
     */
    companion object {
        private const val TAG = "FcmService"

        /** Cached token so it's available immediately on app resume. */
        var fcmToken: String? = null

        /** Also posted by SipForegroundService for a SIP ring (without a call UUID). */
        fun Context.showIncomingCallNotification(callerId: String, callUuid: String?) {
            // Any Throwable from building or posting is logged here, so callers such as the FCM
            // handler never see it.
            try {
                // If the notification service cannot be obtained, the method returns without
                // posting anything.
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return

                // NEW_TASK is needed because the receiver may be a Service rather than an
                // Activity. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then
                // receives these extras as a new intent.
                val launchIntent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("pending_incoming_call", callerId)
                    putExtra("pending_incoming_uuid", callUuid)
                }
                // Kotlin's hashCode on a null String is 0, and "".hashCode() is also 0. A SIP ring
                // with a null UUID and a push with no call_uuid therefore share request code 0.
                // With FLAG_UPDATE_CURRENT, the later one overwrites the extras of the earlier
                // PendingIntent.
                val fullScreenPi = PendingIntent.getActivity(
                    this, callUuid.hashCode(), launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                // The full-screen intent, CATEGORY_CALL and PRIORITY_MAX let the call surface over
                // the lock screen. Because the notification is ongoing and not auto-cancelled,
                // tapping it does not dismiss it.
                val notif = NotificationCompat.Builder(this, "incoming_calls")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Incoming Call")
                    .setContentText("From: $callerId")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(fullScreenPi, true)
                    .setContentIntent(fullScreenPi)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .build()

                // The fixed id INCOMING_ID means a newer incoming call replaces the previous one
                // rather than stacking.
                nm.notify(SipForegroundService.INCOMING_ID, notif)
            } catch (e: Throwable) {
                Log.w(TAG, "showIncomingCallNotification (FcmService) failed: ${e.message}")
            }
        }
    }

    /**
     * FCM calls this when a token is issued or rotated. The token goes to three places: the
     * companion cache, the SIP stack and the backend.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters are logged, so the full token never reaches logcat.
        Log.d(TAG, "FCM token refreshed: ${token.take(20)}...")
        // The cache is set before the upload starts, so readers get the new token even if the
        // upload later fails.
        fcmToken = token
        // Hand the updated token to the SIP stack
        LinphoneManager.updatePushToken(token)
        // Upload to the backend — fire and forget
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiClient.registerFcmToken(token)
            } catch (e: Throwable) {
                Log.w(TAG, "Backend FCM re-register error: ${e.message}")
            }
        }
    }

    /**
     * Every branch reads from msg.data. Only the announcement branch also consults the
     * notification payload.
     */
    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)

        // A missing type becomes "", which matches no case and falls through to the else branch
        // that wakes Linphone.
        val type = msg.data["type"] ?: ""
        Log.d(TAG, "FCM message received type=$type data=${msg.data}")

        when (type) {
            "incoming_call" -> {
                val callerId = msg.data["caller_id"] ?: "Unknown"
                // A missing call_uuid becomes "", which gives PendingIntent request code 0 in the
                // helper.
                val callUuid = msg.data["call_uuid"] ?: ""

                showIncomingCallNotification(callerId, callUuid)

                // Wake SIP immediately on FCM delivery.
                LinphoneManager.wakeForIncomingCall()
            }

            "call_ended" -> {
                // This branch only logs. It does not cancel the incoming-call notification.
                Log.d(TAG, "call_ended received, call_uuid=${msg.data["call_uuid"]}")
            }

            "missed_call" -> {
                val callerId = msg.data["caller_id"] ?: "Unknown"
                Log.d(TAG, "missed_call from $callerId uuid=${msg.data["call_uuid"]}")
                // A missing call_uuid becomes "", and showMissedCallNotification then falls back
                // to notification id 1001.
                val callUuid = msg.data["call_uuid"] ?: ""
                showMissedCallNotification(callerId, callUuid)
            }

            "voicemail" -> {
                val vmIdStr = msg.data["voicemail_id"]
                // A missing or non-numeric voicemail_id drops the push silently. createdAt below
                // is the device's receipt time, not a server timestamp.
                val vmId = vmIdStr?.toLongOrNull()
                if (vmId != null) {
                    val caller = msg.data["caller_id"] ?: "Unknown"
                    // A missing or non-numeric duration_sec is stored as 0 seconds. For example,
                    // "12s" fails toIntOrNull and becomes 0.
                    val durSec = msg.data["duration_sec"]?.toIntOrNull() ?: 0
                    // Insert immediately so the voicemail shows up without a refresh.
                    VoicemailsRepository.upsert(
                        applicationContext,
                        Voicemail(
                            id = vmId,
                            callerId = caller,
                            durationSec = durSec,
                            isRead = false,
                            createdAt = Instant.now().toString(),
                        ),
                    )
                    Log.d(TAG, "voicemail cached id=$vmId from=$caller dur=${durSec}s")
                }
            }

            "announcement" -> {
                val annIdStr = msg.data["announcement_id"]
                val annId = annIdStr?.toLongOrNull()
                if (annId != null) {
                    // The title from the notification payload wins over the title in the data map.
                    // If neither is present, an empty string is stored; the body works the same
                    // way.
                    val title = msg.notification?.title
                        ?: msg.data["title"] ?: ""
                    val body = msg.notification?.body
                        ?: msg.data["body"] ?: ""
                    // Severity defaults to "info" when the push omits it.
                    val severity = msg.data["severity"] ?: "info"
                    // Persist the announcement locally.
                    AnnouncementsRepository.upsert(
                        applicationContext,
                        Announcement(
                            id = annId,
                            title = title,
                            body = body,
                            severity = severity,
                            sentAt = Instant.now().toString(),
                        ),
                    )
                    Log.d(TAG, "announcement cached id=$annId title=$title")
                }
            }

            "low_balance" -> {
                // The balance stays a string and is shown verbatim, so "150.5" appears as "KES
                // 150.5 left". A missing value shows as "0".
                val kes = msg.data["balance_kes"] ?: "0"
                Log.d(TAG, "low_balance kes=$kes")
                showLowBalanceNotification(kes)
            }
            else -> {
                // Unknown or empty types are treated as a possible incoming call and only wake the
                // SIP stack.
                LinphoneManager.wakeForIncomingCall()
            }
        }
    }

    /**
     * Uses the package's default launch intent rather than MainActivity directly, and carries no
     * call extras.
     */
    private fun showMissedCallNotification(callerId: String, callUuid: String) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return
            // getLaunchIntentForPackage can return null. In that case pi stays null and the
            // notification is posted with no tap action.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val pi: PendingIntent? = launchIntent?.let {
                PendingIntent.getActivity(
                    this, callUuid.hashCode(), it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            // Posts on the "missed_calls_v2" channel at high priority. Tapping the notification
            // dismisses it because of setAutoCancel.
            val builder = NotificationCompat.Builder(this, "missed_calls_v2")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Missed Call")
                .setContentText("Call from $callerId")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
            if (pi != null) builder.setContentIntent(pi)
            val notif = builder.build()
            // Use a stable id keyed on callUuid so re-receiving the same FCM
            // replaces instead of stacking.
            val notifyId = callUuid.hashCode().takeIf { it != 0 } ?: 1001
            nm.notify(notifyId, notif)
        } catch (e: Throwable) {
            Log.w(TAG, "showMissedCallNotification failed: ${e.message}")
        }
    }

    /** Low-balance FCM: prompt the user to top up. */
    private fun showLowBalanceNotification(balanceKes: String) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return
            // Tapping deep-links to the wallet tab via the app's open_route
            // intent extra.
            val launchIntent = Intent(this, MainActivity::class.java).apply {
                // Unlike the incoming-call intent, this omits CLEAR_TOP, so activities above an
                // existing MainActivity are not cleared.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("open_route", "wallet")
            }
            // The fixed request code 3001 means only one low-balance PendingIntent exists.
            // FLAG_UPDATE_CURRENT refreshes its extras on each push.
            val pi = PendingIntent.getActivity(
                this, 3001, launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notif = NotificationCompat.Builder(this, "low_balance")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Low balance")
                .setContentText("KES $balanceKes left. Tap to top up.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // Reusing id 3001 replaces any earlier low-balance notification, so only the latest
            // balance is shown.
            nm.notify(3001, notif)
        } catch (e: Throwable) {
            Log.w(TAG, "showLowBalanceNotification failed: ${e.message}")
        }
    }
}
