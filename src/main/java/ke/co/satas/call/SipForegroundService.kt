/*
 * Runs a foreground service whose ongoing notification, on the low-importance "sip_service"
 * channel, shows the SIP registration state, and exposes the running instance through a static
 * handle. onCreate stores the handle and creates the channel. onStartCommand promotes the service
 * with the current state. onDestroy clears the handle only if it still points at this object.
 * Other code calls getInstance() and then updateRegistrationStatus or the incoming-call methods,
 * so every caller must cope with null while no service is running.
 */
package ke.co.satas.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import ke.co.satas.call.push.FcmService
import ke.co.satas.call.screens.sipStatusLabel

/**
 * Keeps the process in the foreground so SIP stays registered. Its ongoing notification shows the
 * registration state, and it posts the incoming-call notification for LinphoneManager.
 */
class SipForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "sip_service"
        private const val ONGOING_ID = 1000
        internal const val INCOMING_ID = 2001

        /**
         * Volatile so a handle written on the main thread is seen by callers on other threads.
         */
        @Volatile private var instance: SipForegroundService? = null

        /** The running service, or null when it is not running. */
        fun getInstance(): SipForegroundService? = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // "incoming_calls" is created by SatasApp with the app's other channels.
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService allows only a few seconds before startForeground must be called.
        val notif = ongoingNotification(LinphoneManager.isRegistered())
        // The three-argument startForeground that takes a service type exists only from API 29
        // (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ONGOING_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(ONGOING_ID, notif)
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is harmless because it is never read.
        return START_STICKY
    }

    override fun onDestroy() {
        // Identity check: if a newer instance has already stored itself, this destroy must not
        // clear it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** true = registered, false = registration failed, null = still connecting. */
    fun updateRegistrationStatus(registered: Boolean?) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Posting again under ONGOING_ID replaces the existing notification's text instead of
        // adding a second one.
        nm.notify(ONGOING_ID, ongoingNotification(registered))
    }

    /** The same full-screen notification (id INCOMING_ID) as a push's incoming call. */
    fun showIncomingCallNotification(caller: String) {
        // The two-argument call resolves inside FcmService's scope, not to this one-argument
        // method, so it does not recurse.
        with(FcmService) { showIncomingCallNotification(caller, null) }
    }

    fun cancelIncomingNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        nm.cancel(INCOMING_ID)
    }

    /** Same three states and wording as the MainScreen top bar. */
    private fun ongoingNotification(registered: Boolean?) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Satas Call")
            .setContentText(sipStatusLabel(registered))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, "SIP Connection", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps calls reachable"
        })
    }
}
