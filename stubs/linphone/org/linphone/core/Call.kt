// Stand-in for the Linphone SDK (not the real library): a call that moves one state per
// Core.iterate(). An outgoing call is answered by the far end; an incoming one waits for accept.
package org.linphone.core

import android.os.SystemClock

enum class MediaEncryption { None, SRTP }

class CallParams internal constructor() {
    var mediaEncryption = MediaEncryption.None
}

class Call internal constructor(val remoteAddress: Address, private val incoming: Boolean, params: CallParams) {
    enum class State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Paused, Error, End, Released
    }

    var state = if (incoming) State.Idle else State.OutgoingInit
        private set

    /** The params the call was placed or accepted with. */
    var params = params
        private set

    /** Test reader: the DTMF digits sent on this call, in order. */
    var dtmfSent = ""
        private set

    private var accepted = false
    private var terminating = false
    private var connectedAt = 0L
    private var endedAt = 0L

    /** Seconds since Connected (frozen at End), 0 before. */
    val duration: Int
        get() = if (connectedAt == 0L) 0
        else (((if (endedAt != 0L) endedAt else SystemClock.elapsedRealtime()) - connectedAt) / 1000).toInt()

    fun terminate() {
        if (state != State.End && state != State.Error && state != State.Released) terminating = true
    }

    fun acceptWithParams(params: CallParams?) {
        if (!incoming || accepted || terminating || (state != State.Idle && state != State.IncomingReceived)) return
        if (params != null) this.params = params
        accepted = true
    }

    /**
     * The digit is only appended to dtmfSent and nothing goes out. The real SDK sends it to the
     * far end as RTP events or SIP INFO.
     */
    fun sendDtmf(dtmf: Char) {
        if (state == State.Connected || state == State.StreamsRunning) dtmfSent += dtmf
    }

    /** One step of the call, run by Core.iterate(); returns the message of the new state, or null if unchanged. */
    internal fun step(networkReachable: Boolean): String? {
        val (next, message) = when {
            state == State.Released -> return null
            state == State.End || state == State.Error -> State.Released to "Call released"
            terminating -> State.End to "Call ended"
            state == State.Idle -> State.IncomingReceived to "Incoming call"
            state == State.OutgoingInit ->
                if (networkReachable) State.OutgoingProgress to "Outgoing call in progress"
                else State.Error to "Network unreachable"
            state == State.OutgoingProgress -> State.OutgoingRinging to "Remote ringing"
            // An outgoing call always connects right after ringing. Unlike a real far end, this
            // stub never declines, never reports busy and never plays early media.
            state == State.OutgoingRinging || (state == State.IncomingReceived && accepted) ->
                State.Connected to "Connected"
            state == State.Connected -> State.StreamsRunning to "Streams running"
            else -> return null
        }
        if (next == State.Connected) connectedAt = SystemClock.elapsedRealtime()
        if ((next == State.End || next == State.Error) && connectedAt != 0L) endedAt = SystemClock.elapsedRealtime()
        state = next
        return message
    }
}
