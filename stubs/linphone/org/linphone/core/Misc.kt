// Stand-in for the Linphone SDK (not the real library): addresses, auth info, codecs, NAT policy
// and audio devices, each a plain holder of what it was given.
package org.linphone.core

class Address internal constructor(
    private val scheme: String,
    val username: String?,
    val domain: String?,
    private val port: Int,
    private val uriParams: String
) {
    fun asStringUriOnly(): String =
        "$scheme:" + (username?.let { "$it@" } ?: "") + domain + (if (port > 0) ":$port" else "") + uriParams
}

class AuthInfo internal constructor(
    val username: String?,
    val userid: String?,
    val password: String?,
    val ha1: String?,
    val realm: String?,
    val domain: String?
)

/** One audio codec of the core; enabled until told otherwise. */
class PayloadType internal constructor(val mimeType: String, var normalBitrate: Int) {
    private var on = true
    var recvFmtp: String? = null

    fun enable(enabled: Boolean) {
        on = enabled
    }

    fun enabled(): Boolean = on
}

class NatPolicy internal constructor() {
    var isStunEnabled = false
    var isIceEnabled = false
    var isTurnEnabled = false
    var stunServer: String? = null
    var stunServerUsername: String? = null
}

class AudioDevice internal constructor(val type: Type) {
    /**
     * The real SDK's type has many more values, such as Bluetooth, Headset and Headphones.
     */
    enum class Type { Earpiece, Speaker }
}
