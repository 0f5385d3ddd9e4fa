/*
 * One page of call records plus the total count; the defaults are page 1 and limit 50.
 */
package ke.co.satas.call.data

data class CallsResponse(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 50,
    val data: List<CallRecord> = emptyList()
)
