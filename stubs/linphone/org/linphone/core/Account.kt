// Stand-in for the Linphone SDK (not the real library): SIP accounts and their parameters.
// The Core moves an account's registration state on iterate(); nothing goes on the network.
package org.linphone.core

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }

class AccountParams internal constructor() {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var isRegisterEnabled = false
    var expires = 3600
    /**
     * In this stub only identityAddress, serverAddress, isRegisterEnabled and expires affect
     * registration. The outbound proxy, NAT policy, contact parameters and push flag are only
     * stored, whereas the real SDK applies them to the REGISTER it sends.
     */
    var isOutboundProxyEnabled = false
    var natPolicy: NatPolicy? = null
    var contactUriParameters: String? = null
    var isPushNotificationAllowed = false

    fun clone(): AccountParams = AccountParams().also {
        it.identityAddress = identityAddress
        it.serverAddress = serverAddress
        it.isRegisterEnabled = isRegisterEnabled
        it.expires = expires
        it.isOutboundProxyEnabled = isOutboundProxyEnabled
        it.natPolicy = natPolicy
        it.contactUriParameters = contactUriParameters
        it.isPushNotificationAllowed = isPushNotificationAllowed
    }
}

class Account internal constructor(params: AccountParams) {
    /** Setting new params makes the core re-run the registration on its next iterate(). */
    var params: AccountParams = params
        set(value) {
            field = value
            requested = true
        }

    var state = RegistrationState.None
        internal set

    // A REGISTER is asked for / has been sent and awaits its answer (next iterate()).
    internal var requested = false
    internal var inProgress = false
}
