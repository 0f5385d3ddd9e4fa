package ke.co.satas.call.telecom

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * OS-level call surface. Telecom binds to this service when an incoming call
 * is added via {@link TelecomManager#addNewIncomingCall} (which {@link SatasTelecom}
 * does on Linphone's incoming call); the resulting Connection becomes the
 * thing the user taps to accept/decline.
 */
class SatasConnectionService : ConnectionService() {

    companion object {
        private const val TAG = "SatasConnSvc"
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val conn = SatasConnection()
        // The address is display-only, so any failure setting it is swallowed and the ringing
        // connection is still returned.
        try { request?.address?.let { conn.setAddress(it, TelecomManager.PRESENTATION_ALLOWED) } } catch (_: Throwable) {}
        // Set ringing before attach(), because attach() may immediately switch it to active or
        // disconnected.
        conn.setRinging()
        // Applies any answer or end signal buffered before Telecom delivered this connection.
        SatasTelecom.attach(conn)
        Log.d(TAG, "incoming connection created")
        return conn
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        // Telecom didn't deliver the call; the app's own UI is the only surface.
        Log.w(TAG, "incoming connection FAILED — app-UI-only fallback")
    }
}
