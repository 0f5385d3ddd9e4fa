/*
 * Profile payload pairing the user with an optional wallet and did.
 */
package ke.co.satas.call.data

data class ProfileResponse(
    val user: UserInfo,
    val wallet: BalanceResponse? = null,
    val did: String? = null,
)
