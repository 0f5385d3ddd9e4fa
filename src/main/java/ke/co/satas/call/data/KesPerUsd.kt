package ke.co.satas.call.data

/** KES-per-USD from the user's FX rate, falling back to 129.0 when missing or not positive. */
fun UserInfo?.kesPerUsd(): Double = this?.fxUsdToKes?.takeIf { it > 0 } ?: 129.0
