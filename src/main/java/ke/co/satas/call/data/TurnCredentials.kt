/*
 * Login and address for a TURN relay; no field has a default.
 */
package ke.co.satas.call.data

data class TurnCredentials(
    val username: String,
    val password: String,
    val host: String,
    val port: Int,
    val ttl: Long,
    val expires: Long
)
