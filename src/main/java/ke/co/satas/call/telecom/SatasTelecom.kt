package ke.co.satas.call.telecom

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Owns the OS-visible incoming-call surface.
 *
 * Incoming SIP calls are handed to Telecom through a self-managed
 * {@link SatasConnectionService}; the resulting {@link SatasConnection} is
 * kept in sync with the Linphone call state from here.
 */
object SatasTelecom {

    private const val TAG = "SatasTelecom"

    /**
     * Identifies the registered PhoneAccount; handle() rebuilds it from this value each time, so
     * it must stay stable.
     */
    const val ACCOUNT_ID = "satas_self_managed"

    /**
     * Volatile so writes from attach/detach and the Linphone callbacks are visible across threads.
     */
    @Volatile private var current: SatasConnection? = null

    // Edge-state buffers. Answer or end signals that arrive before Telecom
    // has delivered the Connection are held here and applied in attach().
    @Volatile private var pendingActive: Boolean = false
    @Volatile private var pendingEnded:  Boolean = false

    fun handle(ctx: Context): PhoneAccountHandle = PhoneAccountHandle(
        ComponentName(ctx, SatasConnectionService::class.java),
        ACCOUNT_ID
    )

    /** No-op below API 26. */
    fun registerPhoneAccount(ctx: Context) {
        // Self-managed PhoneAccounts need API 26; older devices rely on the app's own call UI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            val account = PhoneAccount.builder(handle(ctx), "Satas Call")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme("sip")
                .addSupportedUriScheme("tel")
                .build()
            tm.registerPhoneAccount(account)
            Log.d(TAG, "Self-managed PhoneAccount registered")
        } catch (t: Throwable) {
            Log.w(TAG, "registerPhoneAccount failed: ${t.message}")
        }
    }

    /** Hand an incoming SIP call to the OS for in-call-style UI. */
    fun onLinphoneIncoming(ctx: Context, caller: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Reset edge-state buffers — a new ring drops any stale signals from
        // previous calls.
        pendingActive = false
        pendingEnded  = false
        try {
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            val extras = Bundle().apply {
                putParcelable(
                    TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts("sip", caller, null)
                )
            }
            // Returns before the Connection exists; Telecom later calls
            // onCreateIncomingConnection, so answer or end signals can arrive before attach().
            tm.addNewIncomingCall(handle(ctx), extras)
            Log.d(TAG, "addNewIncomingCall($caller)")
        } catch (se: SecurityException) {
            Log.w(TAG, "addNewIncomingCall denied (MANAGE_OWN_CALLS missing?): ${se.message}")
        } catch (t: Throwable) {
            Log.w(TAG, "addNewIncomingCall failed: ${t.message}")
        }
    }

    /** Tell the OS the call has been answered → switches the system UI to active. */
    fun onLinphoneAnswered() {
        val c = current
        if (c != null) {
            // Failures are ignored so a Telecom error never breaks the SIP call flow.
            runCatching { c.setActive() }
        } else {
            // Applied by attach() once Telecom delivers the Connection.
            pendingActive = true
        }
    }

    /** Tell the OS the call has ended → closes the system UI. */
    fun onLinphoneEnded() {
        val c = current
        if (c != null) {
            runCatching {
                c.setDisconnected(DisconnectCause(DisconnectCause.REMOTE))
                c.destroy()
            }
            // Cleared even if setDisconnected or destroy threw, so the next call never reuses this
            // connection.
            current = null
        } else {
            // addNewIncomingCall hasn't been delivered yet. Buffer the end so
            // the new Connection is settled as soon as it is attached.
            pendingEnded = true
        }
    }

    internal fun attach(conn: SatasConnection) {
        current = conn
        // Drain any edge-state fired before the Telecom binder
        // delivered the Connection. ENDED wins over ACTIVE so a quick
        // answer-then-hangup still tears down cleanly.
        if (pendingEnded) {
            runCatching {
                conn.setDisconnected(DisconnectCause(DisconnectCause.REMOTE))
                conn.destroy()
            }
            // The connection is torn down in attach() itself, so no stale reference is kept.
            current = null
            pendingEnded = false
            pendingActive = false
        } else if (pendingActive) {
            runCatching { conn.setActive() }
            pendingActive = false
        }
    }

    internal fun detach(conn: SatasConnection) {
        // Identity check, so a late callback from an older connection cannot clear a newer one.
        if (current === conn) current = null
    }
}
