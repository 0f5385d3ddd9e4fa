// Stand-in for the Linphone SDK (not the real library): the Factory singleton that makes cores,
// SIP addresses and auth info. No network, no native code.
package org.linphone.core

class Factory private constructor() {
    private var debugMode = false
    private var debugTag: String? = null

    /** Linphone's own logging; the stand-in logs nothing, so this is only recorded. */
    fun setDebugMode(enable: Boolean, tag: String?) {
        debugMode = enable
        debugTag = tag
    }

    /** The config paths and the context are accepted and not read. */
    fun createCore(configPath: String?, factoryConfigPath: String?, context: Any?): Core = Core()

    /** Parses `sip:[user@]domain[:port][;params]` (or sips:); null when the text is not such a URI. */
    fun createAddress(uri: String): Address? {
        // Only the pattern above is accepted. A bracketed IPv6 host or a user:password part gives
        // null here, while Linphone's SIP parser accepts both.
        val m = SIP_URI.matchEntire(uri.trim()) ?: return null
        val (scheme, user, domain, port, params) = m.destructured
        val portNum = if (port.isEmpty()) 0 else port.toInt()
        if (portNum !in 0..65535) return null
        return Address(scheme, user.ifEmpty { null }, domain, portNum, params)
    }

    fun createAuthInfo(
        username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?
    ): AuthInfo = AuthInfo(username, userid, passwd, ha1, realm, domain)

    companion object {
        private val SIP_URI =
            Regex("""(sips?):(?:([^@:;/?\s]+)@)?([A-Za-z0-9][A-Za-z0-9.-]*)(?::(\d{1,5}))?((?:;[^;\s]+)*)""")
        private val shared = Factory()

        @JvmStatic
        fun instance(): Factory = shared
    }
}
