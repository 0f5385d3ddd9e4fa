/*
 * Body for PUT calls/forwarding: enabled flag and target number.
 */
package ke.co.satas.call.data

data class CallForwardingRequest(
    val enabled: Boolean,
    val number: String,
)
