package ke.co.satas.call.telecom

import android.telecom.Connection
import android.telecom.DisconnectCause
import ke.co.satas.call.LinphoneManager

/**
 * One in-flight call as seen by the system Telecom framework. ConnectionService
 * delivers the user's intent (answer/disconnect) by these callbacks; we forward
 * back to Linphone so a tap on the system accept button answers the SIP call.
 */
class SatasConnection : Connection() {
    init {
        // Self-managed VoIP connection that supports hold and mute.
        setConnectionProperties(PROPERTY_SELF_MANAGED)
        // Tells Telecom this call's audio uses VoIP mode rather than the cellular in-call mode.
        audioModeIsVoip = true
        connectionCapabilities = CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
    }

    override fun onAnswer() {
        LinphoneManager.answerCall()
    }

    /**
     * Hang up SIP first, then report the cause to Telecom and destroy the connection.
     */
    override fun onReject() {
        LinphoneManager.hangUp()
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
        // Clears SatasTelecom's reference only if it still points here.
        SatasTelecom.detach(this)
    }

    override fun onDisconnect() {
        LinphoneManager.hangUp()
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        SatasTelecom.detach(this)
    }

    override fun onAbort() {
        LinphoneManager.hangUp()
        setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
        destroy()
        SatasTelecom.detach(this)
    }

    override fun onPlayDtmfTone(c: Char) {
        LinphoneManager.sendDtmf(c)
    }
}
