/*
 * Pairs a total with a list of transaction records; both may be null.
 */
package ke.co.satas.call.data

data class TransactionHistoryResponse(
    val total: Int? = null,
    val data: List<TransactionRecord>? = null
)
