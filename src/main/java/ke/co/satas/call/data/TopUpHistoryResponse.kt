/*
 * Top-up history reply holding a total and a list of TopUpRecord.
 */
package ke.co.satas.call.data

data class TopUpHistoryResponse(
    val total: Int,
    val data:  List<TopUpRecord>,
)
