package ke.co.satas.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.CopyOnWriteArrayList

import ke.co.satas.call.push.FcmService
import ke.co.satas.call.telecom.SatasTelecom

import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.MediaEncryption
import org.linphone.core.RegistrationState

object LinphoneManager {

    private const val TAG = "LinphoneManager"

    /**
     * Null before initialize() and after stop(). Public methods then return early or give defaults
     * such as false, 0 or null.
     */
    internal var core: Core? = null
    internal var appContext: Context? = null
    private var iterateHandler: Handler? = null
    private var iterateRunnable: Runnable? = null

    var onIncomingCall: ((String) -> Unit)? = null
    var onRegistrationStateChanged: ((Boolean?) -> Unit)? = null

    internal val callStateListeners = CopyOnWriteArrayList<(String, String) -> Unit>()

    @Volatile internal var lastCallState: String? = null
    @Volatile internal var lastCallMessage: String? = null

    /**
     * The listener is added before the cached state is read, so a state published in between may
     * reach it twice but is never missed. The replay runs on the caller's thread, and its
     * exceptions are swallowed.
     */
    fun addCallStateListener(l: (String, String) -> Unit) {
        callStateListeners.add(l)
        val cached = lastCallState
        if (cached != null) {
            try { l(cached, lastCallMessage ?: "") } catch (_: Throwable) {}
        }
    }

    fun removeCallStateListener(l: (String, String) -> Unit) {
        callStateListeners.remove(l)
    }

    /** Single listener slot; the listener is also kept in [callStateListeners]. */
    @Volatile private var legacyListener: ((String, String) -> Unit)? = null
    /**
     * Setting a new value swaps it for the previous one in callStateListeners. Setting null only
     * removes the old one, so at most one listener comes from this slot.
     */
    var onCallStateChanged: ((String, String) -> Unit)?
        get() = legacyListener
        set(v) {
            legacyListener?.let { callStateListeners.remove(it) }
            legacyListener = v
            if (v != null) callStateListeners.add(v)
        }

    // Default-network listener registered in initialize(): re-registers when
    // a network becomes available and marks the core unreachable when lost.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Shared main-thread handler: removeCallbacks only removes runnables that
    // were posted through the same Handler instance.
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun initialize(context: Context) {
        appContext = context.applicationContext
        try {
            val factory = Factory.instance()
            // Linphone's own debug logging stays off.
            factory.setDebugMode(false, "SatasLinphone")
            core = factory.createCore(null, null, context.applicationContext)

            core?.addListener(object : CoreListenerStub() {
                override fun onAccountRegistrationStateChanged(
                    core: Core,
                    account: Account,
                    state: RegistrationState?,
                    message: String
                ) {
                    Log.d(TAG, "Registration state: $state — $message")
                    when (state) {
                        RegistrationState.Ok -> {
                            onRegistrationStateChanged?.invoke(true)
                            // The callback runs on the current thread, while the
                            // foreground-service update is always posted to the main looper.
                            Handler(Looper.getMainLooper()).post {
                                SipForegroundService.getInstance()?.updateRegistrationStatus(true)
                            }
                        }
                        RegistrationState.Failed, RegistrationState.Cleared -> {
                            onRegistrationStateChanged?.invoke(false)
                            Handler(Looper.getMainLooper()).post {
                                SipForegroundService.getInstance()?.updateRegistrationStatus(false)
                            }
                        }
                        RegistrationState.Progress -> {
                            // Indeterminate — report null while registration
                            // is still in progress.
                            onRegistrationStateChanged?.invoke(null)
                            Handler(Looper.getMainLooper()).post {
                                SipForegroundService.getInstance()?.updateRegistrationStatus(null)
                            }
                        }
                        else -> {}
                    }
                }

                override fun onCallStateChanged(
                    core: Core,
                    call: Call,
                    state: Call.State?,
                    message: String
                ) {
                    Log.d(TAG, "Call state: $state — $message")

                    val stateStr = when (state) {
                        Call.State.OutgoingProgress -> "OutgoingProgress"
                        Call.State.OutgoingRinging -> "OutgoingRinging"
                        Call.State.OutgoingEarlyMedia -> "OutgoingEarlyMedia"
                        Call.State.Connected -> "Connected"
                        Call.State.StreamsRunning -> "StreamsRunning"
                        Call.State.Paused -> "Paused"
                        Call.State.End -> "End"
                        Call.State.Released -> "Released"
                        Call.State.Error -> "Error"
                        Call.State.IncomingReceived -> "IncomingReceived"
                        else -> state?.name ?: "Unknown"
                    }

                    // Cache the latest non-terminal state so listeners added
                    // later get it replayed by addCallStateListener.
                    //
                    // We only cache while the call is alive — once it ends
                    // the cache is cleared.
                    val isTerminal = state == Call.State.Released ||
                            state == Call.State.End ||
                            state == Call.State.Error
                    // Terminal states clear the cache before listeners run, so a listener added
                    // after End, Released or Error gets no replay. Any other state overwrites the
                    // cached pair, including states with no explicit name mapping.
                    lastCallState = if (isTerminal) null else stateStr
                    lastCallMessage = if (isTerminal) null else message
                    // CopyOnWriteArrayList iterates over a snapshot, so a listener added or
                    // removed during dispatch does not change this loop. A throwing listener is
                    // logged and the rest still run.
                    for (l in callStateListeners) {
                        try { l(stateStr, message) } catch (t: Throwable) {
                            Log.w(TAG, "call-state listener threw: ${t.message}")
                        }
                    }

                    if (state == Call.State.IncomingReceived) {
                        // Caller falls back from the SIP username to the full URI, then to
                        // "Unknown".
                        val caller = call.remoteAddress?.username
                            ?: call.remoteAddress?.asStringUriOnly() ?: "Unknown"
                        // Notify any subscribers.
                        onIncomingCall?.invoke(caller)

                        // Hand the incoming call to Telecom.
                        appContext?.let { SatasTelecom.onLinphoneIncoming(it, caller) }

                        Handler(Looper.getMainLooper()).post {
                            SipForegroundService.getInstance()?.showIncomingCallNotification(caller)
                        }
                    }

                    // Tell Telecom when the call is answered
                    // (Connected/StreamsRunning) or has ended (End/Released/Error).
                    when (state) {
                        // Both Connected and StreamsRunning map here, so onLinphoneAnswered can
                        // run more than once per call. Likewise End and then Released can each
                        // trigger onLinphoneEnded.
                        Call.State.Connected, Call.State.StreamsRunning ->
                            SatasTelecom.onLinphoneAnswered()
                        Call.State.End, Call.State.Released, Call.State.Error ->
                            SatasTelecom.onLinphoneEnded()
                        else -> {}
                    }

                    // Connected and every terminal state dismiss the incoming-call notification,
                    // whether the call was answered or ended.
                    if (state == Call.State.Connected ||
                        state == Call.State.End ||
                        state == Call.State.Released ||
                        state == Call.State.Error
                    ) {
                        Handler(Looper.getMainLooper()).post {
                            SipForegroundService.getInstance()?.cancelIncomingNotification()
                        }
                    }
                }
            })

            // Enable echo cancellation
            core?.isEchoCancellationEnabled = true

            // Enable adaptive rate control
            core?.isAdaptiveRateControlEnabled = true
            try {
                // Failures are ignored so that the rest of the core setup still runs.
                core?.adaptiveRateAlgorithm = "Stateful"
            } catch (_: Throwable) {}

            // Jitter buffer 120ms
            core?.audioJittcomp = 120

            // 0 = no bandwidth limit
            core?.setUploadBandwidth(0)
            core?.setDownloadBandwidth(0)

            // Disable RTP bundle
            try { core?.isRtpBundleEnabled = false } catch (_: Throwable) {}

            core?.start()

            // Configure audio codecs: only opus, G.711 and G.729 stay enabled
            try {
                core?.audioPayloadTypes?.forEach { pt ->
                    val mime = pt.mimeType
                    val enable = when {
                        mime.equals("opus", true) -> true
                        mime.equals("PCMA", true) -> true  // G.711 A-law
                        mime.equals("PCMU", true) -> true  // G.711 mu-law
                        mime.equals("G729", true) -> true
                        else -> false
                    }
                    pt.enable(enable)
                    if (mime.equals("opus", true)) {
                        // 32 kbps here agrees with maxaveragebitrate=32000 in bits per second in
                        // the fmtp line.
                        pt.normalBitrate = 32  // 32kbps for Opus
                        try {
                            // In-band FEC + DTX for Opus.
                            pt.recvFmtp = "useinbandfec=1; usedtx=1; maxaveragebitrate=32000; stereo=0"
                        } catch (_: Throwable) {}
                        Log.d(TAG, "Opus codec enabled with FEC+DTX")
                    }
                    if (mime.equals("G729", true)) {
                        Log.d(TAG, "G.729 codec enabled as fallback")
                    }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Codec setup failed: ${t.message}", t)
            }

            // Configure STUN/TURN for outbound NAT traversal
            try {
                val natPolicy = core?.createNatPolicy()
                natPolicy?.isStunEnabled = true
                natPolicy?.isIceEnabled = true
                natPolicy?.isTurnEnabled = true
                natPolicy?.stunServer = "turn:calls.voip.example:3478"
                natPolicy?.stunServerUsername = "turnuser"
                core?.natPolicy = natPolicy
                Log.d(TAG, "NAT policy: ICE+TURN enabled (turn:calls.voip.example:3478)")
            } catch (t: Throwable) {
                Log.e(TAG, "NAT policy setup failed: ${t.message}", t)
            }

            val handler = Handler(Looper.getMainLooper())
            iterateHandler = handler
            // Linphone delivers its listener callbacks from iterate(), so the registration and
            // call-state handlers above run on the main thread. The runnable re-posts itself every
            // 20 ms (about 50 iterations per second) until stop() removes it from this same
            // handler.
            iterateRunnable = object : Runnable {
                override fun run() {
                    core?.iterate()
                    handler.postDelayed(this, 20L)
                }
            }
            handler.post(iterateRunnable!!)

            // Fetch the FCM token on app start
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result
                        FcmService.fcmToken = token
                        // Only the first 20 characters of the token are logged.
                        Log.d(TAG, "FCM token on init: ${token.take(20)}...")
                    }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "FCM token fetch failed: ${t.message}", t)
            }

            // ─── Register a network-change listener ──────────────────────────
            // When the default network becomes available the core is marked
            // reachable and `refreshRegisters` re-issues REGISTER; when it is
            // lost the core is marked unreachable.
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val cb = object : ConnectivityManager.NetworkCallback() {
                    // These callbacks are posted to the main looper, the thread that iterates the
                    // core. The core is read fresh each time, so a callback that arrives after
                    // stop() does nothing.
                    override fun onAvailable(network: Network) {
                        try {
                            val c = core ?: return
                            c.setNetworkReachable(true)
                            c.refreshRegisters()
                            Log.d(TAG, "network available — refresh registration")
                        } catch (t: Throwable) { Log.w(TAG, "onAvailable handler: ${t.message}") }
                    }
                    override fun onLost(network: Network) {
                        try {
                            val c = core ?: return
                            c.setNetworkReachable(false)
                            Log.d(TAG, "network lost — marked unreachable")
                        } catch (t: Throwable) { Log.w(TAG, "onLost handler: ${t.message}") }
                    }
                }
                // If registration throws, initialization continues without network-change
                // handling.
                cm.registerDefaultNetworkCallback(cb, mainHandler)
                networkCallback = cb
            } catch (t: Throwable) {
                Log.w(TAG, "NetworkCallback register failed: ${t.message}")
            }

            Log.d(TAG, "LinphoneManager initialized")

            // Replay a registration that was queued before the core existed.
            pendingRegistration?.let { pr ->
                pendingRegistration = null
                Log.d(TAG, "Replaying queued registration for ${pr.username}")
                try {
                    registerAccount(pr.username, pr.password, pr.domain, pr.port)
                } catch (t: Throwable) {
                    Log.e(TAG, "Queued registration replay failed: ${t.message}", t)
                }
            }

        } catch (t: Throwable) {
            // An exception after createCore leaves core set but only partly configured.
            Log.e(TAG, "Failed to initialize Linphone: ${t.message}", t)
        }
    }

    /**
     * Backstop for the init race: registerAccount() called while there is no
     * core gets queued here and replayed once the core comes up. Only the
     * latest queued credentials are kept.
     */
    @Volatile private var pendingRegistration: PendingReg? = null
    private data class PendingReg(val username: String, val password: String, val domain: String, val port: Int)

    /**
     * Pending cleanup Runnable that runs ~600ms after `signOut` to remove
     * the SIP account once the Expires=0 REGISTER has had a chance to go out.
     * Tracked so a quick re-login can cancel it before it would tear down
     * the freshly-registered account.
     */
    @Volatile private var signOutCleanup: Runnable? = null

    fun registerAccount(username: String, password: String, domain: String, port: Int = 5060) {
        // Cancel any in-flight signOut cleanup from the previous session so
        // it cannot remove the account registered below.
        signOutCleanup?.let { try { mainHandler.removeCallbacks(it) } catch (_: Throwable) {} }
        signOutCleanup = null

        // Re-initialise if there is no core (e.g. after stop()).
        if (core == null) {
            appContext?.let { c ->
                try { initialize(c) } catch (t: Throwable) {
                    Log.w(TAG, "re-init in registerAccount: ${t.message}")
                }
            }
        }
        val c = core
        // initialize() can fail and leave core null. Only the most recent credentials are kept;
        // each call overwrites the previous queued entry.
        if (c == null) {
            Log.w(TAG, "Core not initialized — queueing registration for replay after init")
            pendingRegistration = PendingReg(username, password, domain, port)
            return
        }

        try {
            // Remove existing accounts and auth info to prevent stale registrations
            for (account in c.accountList) {
                c.removeAccount(account)
            }
            c.clearAllAuthInfo()

            val factory = Factory.instance()

            // SIP auth info
            val authInfo = factory.createAuthInfo(
                username, null, password, null, null, domain
            )
            c.addAuthInfo(authInfo)

            // TURN auth info — realm is the TURN relay host. The password is a
            // placeholder; applyTurnCredentials() replaces this entry.
            val turnAuthInfo = factory.createAuthInfo(
                "turnuser", null, "PLACEHOLDER_USE_DYNAMIC_TURN_CREDS", null, null, "calls.voip.example"
            )
            c.addAuthInfo(turnAuthInfo)

            val accountParams = c.createAccountParams()

            val identity = factory.createAddress("sip:$username@$domain")
            if (identity != null) {
                accountParams.identityAddress = identity
            } else {
                return
            }

            // A null address returns here with the old accounts and auth info already removed and
            // nothing added.
            val serverAddr = factory.createAddress("sip:$domain:$port;transport=udp")
            if (serverAddr != null) {
                accountParams.serverAddress = serverAddr
            } else {
                return
            }

            accountParams.isRegisterEnabled = true
            // With a 60 s expiry, the registration is renewed about once a minute.
            accountParams.expires = 60 // 60s registration expiry
            accountParams.isOutboundProxyEnabled = true

            // Enable ICE at the account level too.
            try {
                val natPolicy = c.createNatPolicy()
                natPolicy.isStunEnabled = true
                natPolicy.isIceEnabled = true
                natPolicy.isTurnEnabled = true
                natPolicy.stunServer = "turn:calls.voip.example:3478"
                natPolicy.stunServerUsername = "turnuser"
                accountParams.natPolicy = natPolicy
            } catch (t: Throwable) {
                Log.e(TAG, "Account NAT policy failed: ${t.message}", t)
            }

            val account = c.createAccount(accountParams)
            c.addAccount(account)
            c.defaultAccount = account

            Log.d(TAG, "Registering SIP account: $username@$domain:$port")
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to register account: ${t.message}", t)
        }
    }

    fun makeCall(rawNumber: String): Boolean {
        val c = core ?: return false
        return try {
            // Build SIP URI on the default account's domain
            val domain = c.defaultAccount?.params?.serverAddress?.domain ?: "calls.voip.example"
            val sipUri = "sip:$rawNumber@$domain"
            val address = Factory.instance().createAddress(sipUri) ?: return false

            val params = c.createCallParams(null) ?: return false
            // SRTP media encryption
            params.mediaEncryption = MediaEncryption.SRTP

            val call = c.inviteAddressWithParams(address, params)
            // True means an INVITE was issued, not that the call was answered.
            call != null
        } catch (t: Throwable) {
            Log.e(TAG, "makeCall error: ${t.message}", t)
            false
        }
    }

    fun hangUp() {
        try {
            val c = core ?: return
            // When there is no current call, such as an incoming call still ringing, the first
            // call in the list is used.
            val call = c.currentCall ?: c.calls?.firstOrNull()
            call?.terminate()
        } catch (t: Throwable) {
            Log.e(TAG, "hangUp error: ${t.message}", t)
        }
    }

    fun answerCall() {
        try {
            val c = core ?: return
            val call = c.currentCall ?: c.calls?.firstOrNull() ?: return
            // Params derived from the incoming call are used to accept it.
            val params = c.createCallParams(call) ?: return
            call.acceptWithParams(params)
        } catch (t: Throwable) {
            Log.e(TAG, "answerCall error: ${t.message}", t)
        }
    }

    fun toggleMute(): Boolean {
        return try {
            val c = core ?: return false
            // The return value is the new mute state: true means the mic is now off. It is false
            // when there is no core or the toggle throws.
            c.isMicEnabled = !c.isMicEnabled
            !c.isMicEnabled
        } catch (t: Throwable) {
            Log.e(TAG, "toggleMute error: ${t.message}", t)
            false
        }
    }

    fun setSpeakerEnabled(enabled: Boolean) {
        try {
            val c = core ?: return
            val targetType = if (enabled) AudioDevice.Type.Speaker else AudioDevice.Type.Earpiece
            c.outputAudioDevice = c.audioDevices.firstOrNull { it.type == targetType }
        } catch (t: Throwable) {
            Log.e(TAG, "setSpeakerEnabled error: ${t.message}", t)
        }
    }

    fun sendDtmf(digit: Char) {
        try {
            core?.currentCall?.sendDtmf(digit)
        } catch (t: Throwable) {
            Log.e(TAG, "sendDtmf error: ${t.message}", t)
        }
    }

    /**
     * Apply a codec preference to all audio payload types.
     * @param pref "g711" (PCMA/PCMU only), "g729" (G.729 only), or anything
     * else for opus + G.711 + G.729
     */
    fun applyCodecPreference(pref: String) {
        val c = core ?: return
        try {
            c.audioPayloadTypes?.forEach { pt ->
                val mime = pt.mimeType
                // pref is compared case-sensitively, so "G711" or "G729" falls through to the
                // default set of opus, G.711 and G.729.
                val enable = when (pref) {
                    "g711" -> mime.equals("PCMA", true) || mime.equals("PCMU", true)
                    "g729" -> mime.equals("G729", true)
                    else -> mime.equals("opus", true) ||
                            mime.equals("PCMA", true) ||
                            mime.equals("PCMU", true) ||
                            mime.equals("G729", true)
                }
                pt.enable(enable)
            }
            Log.d(TAG, "Codec preference applied: $pref")
        } catch (t: Throwable) {
            Log.e(TAG, "applyCodecPreference($pref) failed: ${t.message}", t)
        }
    }

    /**
     * Replace the TURN auth info and NAT policy at runtime. Any previous
     * TURN entry (matched by username or realm) is removed first so stale
     * credentials don't stack up.
     */
    fun applyTurnCredentials(host: String, port: Int, username: String, password: String) {
        val c = core ?: run {
            Log.w(TAG, "Core not initialized; cannot apply TURN creds")
            return
        }
        try {
            val factory = Factory.instance()
            // Remove any prior TURN auth entries (matched by username or realm).
            c.authInfoList
                .filter { it.username == username || (it.userid == null && it.realm == host) }
                .forEach { c.removeAuthInfo(it) }

            val turnAuth = factory.createAuthInfo(username, null, password, null, null, host)
            c.addAuthInfo(turnAuth)

            val natPolicy = c.createNatPolicy()
            natPolicy.isStunEnabled = true
            natPolicy.isIceEnabled = true
            natPolicy.isTurnEnabled = true
            natPolicy.stunServer = "turn:$host:$port"
            natPolicy.stunServerUsername = username
            // Only the core-wide policy is replaced here. Account params keep the policy that was
            // set in registerAccount.
            c.natPolicy = natPolicy
            Log.d(TAG, "TURN credentials applied (username=$username, host=$host, port=$port)")
        } catch (t: Throwable) {
            Log.e(TAG, "applyTurnCredentials failed: ${t.message}", t)
        }
    }

    fun updatePushToken(token: String) {
        try {
            val c = core ?: return
            val account = c.defaultAccount ?: return

            // Update push notification parameters
            // Account params are edited on a clone and assigned back. The push parameters embed
            // the token in the Contact URI for the next REGISTER.
            val params = account.params.clone()
            params.contactUriParameters =
                "pn-provider=fcm;pn-prid=$token;pn-param=YOUR_FCM_SENDER_ID;pn-silent=1;pn-timeout=0"
            params.isPushNotificationAllowed = true
            account.params = params

            // Re-register with push token
            c.refreshRegisters()
            Log.d(TAG, "Push token updated, re-registering")
        } catch (t: Throwable) {
            Log.e(TAG, "updatePushToken error: ${t.message}", t)
        }
    }

    fun wakeForIncomingCall() {
        try {
            val c = core ?: return
            if (!c.isNetworkReachable) c.setNetworkReachable(true)
            c.refreshRegisters()
            Log.d(TAG, "Woke for incoming call, refreshing registration")
        } catch (t: Throwable) {
            Log.e(TAG, "wakeForIncomingCall error: ${t.message}", t)
        }
    }

    /**
     * Forces an immediate REGISTER refresh on all accounts.
     */
    fun refreshRegistrations() {
        val c = core ?: return
        try {
            c.refreshRegisters()
            Log.d(TAG, "refreshRegistrations(): nudged all accounts")
        } catch (t: Throwable) {
            Log.w(TAG, "refreshRegistrations failed: ${t.message}")
        }
    }

    fun isRegistered(): Boolean {
        val state = core?.defaultAccount?.state
        // Only the default account is checked. Any state other than Ok, including Progress, counts
        // as not registered.
        return state == RegistrationState.Ok
    }

    fun getCurrentCallDuration(): Int {
        // Duration of the current call in seconds, or 0 when there is no current call.
        return core?.currentCall?.duration ?: 0
    }

    /**
     * Snapshot of the first call: (remote number, "incall"|"incoming"), or
     * null when there is no call.
     */
    fun getActiveCallNumberAndState(): Pair<String, String>? {
        val c = core ?: return null
        val call = c.calls.firstOrNull() ?: return null
        val number = call.remoteAddress?.username
            ?: call.remoteAddress?.asStringUriOnly() ?: "Unknown"
        // Every state not listed here, including outgoing ringing and ended states, reports
        // "incoming".
        val screen = when (call.state) {
            Call.State.Connected,
            Call.State.StreamsRunning,
            Call.State.OutgoingEarlyMedia,
            Call.State.Paused -> "incall"
            else -> "incoming"
        }
        return number to screen
    }

    /**
     * Current state of the first call as a String ([Call.State].name), or null
     * when there is no call.
     */
    fun getCurrentCallStateName(): String? {
        val c = core ?: return null
        val call = c.calls.firstOrNull() ?: return null
        // These names match the strings sent to call-state listeners, so callers can compare them
        // directly.
        return when (call.state) {
            Call.State.Connected -> "Connected"
            Call.State.StreamsRunning -> "StreamsRunning"
            Call.State.OutgoingEarlyMedia -> "OutgoingEarlyMedia"
            Call.State.Paused -> "Paused"
            Call.State.OutgoingProgress -> "OutgoingProgress"
            Call.State.OutgoingRinging -> "OutgoingRinging"
            Call.State.End -> "End"
            Call.State.Released -> "Released"
            Call.State.Error -> "Error"
            Call.State.IncomingReceived -> "IncomingReceived"
            else -> call.state?.name ?: "Unknown"
        }
    }

    fun stop() {
        // The iterate loop is stopped before core.stop(). With core set to null, the next
        // registerAccount re-runs initialize().
        iterateRunnable?.let { iterateHandler?.removeCallbacks(it) }
        // Tear down the network listener.
        try {
            networkCallback?.let {
                val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
                cm?.unregisterNetworkCallback(it)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "unregisterNetworkCallback: ${t.message}")
        }
        networkCallback = null
        core?.stop()
        core = null
    }

    /**
     * Clear all active SIP registrations (call on logout).
     *
     * The core itself is not stopped. The default account is re-registered
     * with Expires=0, and the accounts and auth info are removed ~600ms
     * later. If that fails, they are removed right away.
     */
    fun signOut() {
        // With no core this is a no-op, so accounts and any pending cleanup are left as they are.
        val c = core ?: return
        // Cancel any previous pending cleanup so we don't double-tear.
        signOutCleanup?.let {
            try { mainHandler.removeCallbacks(it) } catch (_: Throwable) {}
            signOutCleanup = null
        }
        try {
            val acc = c.defaultAccount
            if (acc != null) {
                val params = acc.params.clone()
                // Expires=0 turns the next REGISTER into an unregister for this account.
                params.expires = 0
                acc.params = params
            }
            c.refreshRegisters()
            // Remove the accounts ~600ms out so the Expires=0 REGISTER can
            // go out first.
            val cleanup = Runnable {
                try {
                    for (a in c.accountList) c.removeAccount(a)
                    c.clearAllAuthInfo()
                } catch (t: Throwable) {
                    Log.w(TAG, "signOut: removeAccount/clearAuthInfo failed: ${t.message}")
                }
                // The runnable clears its own handle so a later registerAccount or signOut has
                // nothing stale to cancel.
                signOutCleanup = null
            }
            signOutCleanup = cleanup
            mainHandler.postDelayed(cleanup, 600L)
        } catch (t: Throwable) {
            // Any failure before the post removes everything immediately instead of waiting for
            // the unregister.
            Log.w(TAG, "signOut: refresh-with-expires-0 failed: ${t.message}")
            // Fall back to removing everything right away.
            try {
                for (a in c.accountList) c.removeAccount(a)
                c.clearAllAuthInfo()
            } catch (_: Throwable) {}
        }
    }
}
