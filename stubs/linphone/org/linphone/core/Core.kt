// Stand-in for the Linphone SDK (not the real library): a SIP core with no network. State changes
// are queued and delivered to listeners from iterate(), which also moves registrations and calls
// on by one step each.
package org.linphone.core

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState?, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) {}
}

class Core internal constructor() {
    private val listeners = mutableListOf<CoreListenerStub>()
    private val events = ArrayDeque<(CoreListenerStub) -> Unit>()
    private val accounts = mutableListOf<Account>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val callList = mutableListOf<Call>()
    private var started = false
    private var reachable = true
    private var upload = 0
    private var download = 0
    /**
     * The stub always offers exactly these two output devices. The real core lists what the phone
     * actually has, including Bluetooth and wired headsets.
     */
    private val earpiece = AudioDevice(AudioDevice.Type.Earpiece)
    private val speaker = AudioDevice(AudioDevice.Type.Speaker)

    var isEchoCancellationEnabled = true
    var isAdaptiveRateControlEnabled = true
    var adaptiveRateAlgorithm = "basic"
    var audioJittcomp = 60
    var isRtpBundleEnabled = false
    var natPolicy: NatPolicy? = null
    var isMicEnabled = true
    var outputAudioDevice: AudioDevice? = earpiece
    var defaultAccount: Account? = null

    val audioDevices: Array<AudioDevice> get() = arrayOf(earpiece, speaker)
    /**
     * A fixed set of six codecs. The real core lists the codecs its media engine was built with.
     */
    val audioPayloadTypes: Array<PayloadType> = arrayOf(
        PayloadType("opus", 20), PayloadType("PCMU", 64), PayloadType("PCMA", 64),
        PayloadType("G729", 8), PayloadType("speex", 16), PayloadType("G722", 64)
    )
    val accountList: Array<Account> get() = accounts.toTypedArray()
    val authInfoList: Array<AuthInfo> get() = authInfos.toTypedArray()
    val calls: Array<Call> get() = callList.toTypedArray()
    /** The outgoing or answered call that is running; a ringing incoming call is not current. */
    val currentCall: Call?
        get() = callList.firstOrNull {
            it.state in setOf(
                Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging,
                Call.State.OutgoingEarlyMedia, Call.State.Connected, Call.State.StreamsRunning
            )
        }
    val isNetworkReachable: Boolean get() = reachable
    val uploadBandwidth: Int get() = upload
    val downloadBandwidth: Int get() = download

    fun addListener(listener: CoreListenerStub) {
        listeners.add(listener)
    }

    fun start() {
        started = true
        accounts.forEach { it.requested = true }
    }

    /** Ends every call and unregisters the accounts; those events are delivered here, not on iterate(). */
    fun stop() {
        if (!started) return
        for (call in callList.toList()) {
            call.terminate()
            while (call.state != Call.State.Released) stepCall(call)
        }
        for (a in accounts) {
            a.requested = false
            a.inProgress = false
            if (a.state == RegistrationState.Ok || a.state == RegistrationState.Progress) {
                setState(a, RegistrationState.Cleared, "Core stopped")
            }
        }
        deliver()
        started = false
    }

    fun iterate() {
        if (!started) return
        accounts.toList().forEach { stepAccount(it) }
        callList.toList().forEach { stepCall(it) }
        deliver()
    }

    /**
     * The stub only stores the value. The real core writes the bandwidth limits into the call's
     * SDP and uses them for its codecs.
     */
    fun setUploadBandwidth(bw: Int) {
        upload = bw
    }

    fun setDownloadBandwidth(bw: Int) {
        download = bw
    }

    fun createNatPolicy(): NatPolicy = NatPolicy()

    /** Losing the network fails registered accounts; getting it back re-registers them. */
    fun setNetworkReachable(value: Boolean) {
        if (value == reachable) return
        reachable = value
        accounts.filter { value || it.state == RegistrationState.Ok }.forEach { it.requested = true }
    }

    fun refreshRegisters() {
        accounts.forEach { it.requested = true }
    }

    fun createAccountParams(): AccountParams = AccountParams()

    fun createAccount(params: AccountParams): Account = Account(params)

    fun addAccount(account: Account) {
        if (account in accounts) return
        accounts.add(account)
        account.requested = true
    }

    /**
     * Cleared is queued at once, with no unregister exchange. The real core sends a REGISTER with
     * expires 0 and only reaches Cleared after the server answers.
     */
    fun removeAccount(account: Account) {
        if (!accounts.remove(account)) return
        if (defaultAccount == account) defaultAccount = null
        account.requested = false
        account.inProgress = false
        if (account.state == RegistrationState.Ok || account.state == RegistrationState.Progress) {
            setState(account, RegistrationState.Cleared, "Account removed")
        }
    }

    /** An entry for the same username, realm and domain is replaced. */
    fun addAuthInfo(info: AuthInfo) {
        authInfos.removeAll { it.username == info.username && it.realm == info.realm && it.domain == info.domain }
        authInfos.add(info)
    }

    fun removeAuthInfo(info: AuthInfo) {
        authInfos.remove(info)
    }

    fun clearAllAuthInfo() {
        authInfos.clear()
    }

    /** For an incoming [call], the params follow that call's. */
    fun createCallParams(call: Call?): CallParams? =
        CallParams().also { if (call != null) it.mediaEncryption = call.params.mediaEncryption }

    /** The far end answers: OutgoingProgress, OutgoingRinging, Connected, StreamsRunning on successive iterate(). */
    fun inviteAddressWithParams(address: Address, params: CallParams): Call? {
        if (!started) return null
        return Call(address, false, params).also { callList.add(it) }
    }

    /**
     * Test hook, not in the real SDK (LinphoneManager never calls it): a call from [from] (a SIP URI, or a
     * user name on the default account's domain) arrives; IncomingReceived is delivered on the next iterate().
     */
    fun simulateIncomingCall(from: String): Call {
        val domain = defaultAccount?.params?.identityAddress?.domain ?: "localhost"
        val uri = if (from.startsWith("sip:") || from.startsWith("sips:")) from else "sip:$from@$domain"
        val address = Factory.instance().createAddress(uri) ?: throw IllegalArgumentException("Not a SIP address: $from")
        return Call(address, true, CallParams()).also { callList.add(it) }
    }

    private fun stepCall(call: Call) {
        val message = call.step(reachable) ?: return
        val state = call.state
        events.add { it.onCallStateChanged(this, call, state, message) }
        if (state == Call.State.Released) callList.remove(call)
    }

    /** A requested REGISTER goes to Progress; the answer (Ok, Failed, or Cleared for an unregister) comes next. */
    private fun stepAccount(a: Account) {
        val p = a.params
        val wanted = p.isRegisterEnabled && p.expires > 0
        if (a.inProgress) {
            a.inProgress = false
            val id = p.identityAddress
            when {
                !wanted -> setState(a, RegistrationState.Cleared, "Unregistration done")
                !reachable -> setState(a, RegistrationState.Failed, "Network unreachable")
                id?.username == null || p.serverAddress == null ->
                    setState(a, RegistrationState.Failed, "Incomplete account")
                // The password, ha1 and realm are never checked. An auth info with a matching
                // username (and a null or matching domain) is enough for Ok. The real core sends
                // the credentials in answer to the server's digest challenge, and the server
                // decides.
                authInfos.none { it.username == id.username && (it.domain == null || it.domain == id.domain) } ->
                    setState(a, RegistrationState.Failed, "Unauthorized")
                else -> setState(a, RegistrationState.Ok, "Registration successful")
            }
        } else if (a.requested) {
            a.requested = false
            if (wanted || (a.state != RegistrationState.None && a.state != RegistrationState.Cleared)) {
                a.inProgress = true
                setState(a, RegistrationState.Progress, "Registration in progress")
            }
        }
    }

    private fun setState(a: Account, state: RegistrationState, message: String) {
        a.state = state
        events.add { it.onAccountRegistrationStateChanged(this, a, state, message) }
    }

    private fun deliver() {
        repeat(events.size) {
            val event = events.removeFirst()
            listeners.toList().forEach(event)
        }
    }
}
