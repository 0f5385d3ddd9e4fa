/*
 * Wraps call charges and top-ups in one sealed type with a string sortKey, so both can be ordered
 * together; top-ups prefer completion over initiation time.
 */
package ke.co.satas.call.screens

import ke.co.satas.call.data.TopUpRecord
import ke.co.satas.call.data.TransactionRecord

sealed class BillingEvent {
  abstract val sortKey: String
  data class CallCharge(val record: TransactionRecord) : BillingEvent() {
    override val sortKey: String
      get() = record.createdAt ?: ""
  }
  data class TopUp(val record: TopUpRecord) : BillingEvent() {
    override val sortKey: String
      get() = record.completedAt ?: record.initiatedAt
  }
}
