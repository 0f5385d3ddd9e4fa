/*
 * Rate rows plus an optional default row; data defaults to empty.
 */
package ke.co.satas.call.data

data class RatesResponse(
    val data: List<RateRow> = emptyList(),
    val default: RateRow? = null,
)
