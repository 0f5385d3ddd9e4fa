/*
 * Holds SIP login details; port falls back to 5060 when omitted.
 */
package ke.co.satas.call.data

data class SipCredentials(
    val username : String,
    val password : String,
    val domain   : String,
    val port     : Int = 5060
)
