/*
 * Request body carrying a login identifier and password as plain JSON fields.
 */
package ke.co.satas.call.data

data class LoginPasswordBody(
    val identifier: String,
    val password: String,
)
