/*
 * Forwarding state returned by both GET and PUT calls/forwarding.
 */
package ke.co.satas.call.data

data class CallForwardingResponse(
    val enabled: Boolean,
    val number: String,
)
