package ke.co.satas.call.data

/** Response body that carries a message and, optionally, a channel. */
data class MessageResponse(
    val message: String,
    val channel: String?  = null,
)
