/*
 * Sealed top-up outcome: credited, pending, cancelled or failed.
 */
package ke.co.satas.call.data

/** Outcome of the Play-billed top-up flow. */
sealed class PlayBillingResult {
    /**
     * balanceKes may be null even when a credit is reported.
     */
    data class Credited(val creditedKes: Double, val balanceKes: Double?) : PlayBillingResult()
    object Pending : PlayBillingResult()
    object Cancelled : PlayBillingResult()
    data class Failed(val message: String) : PlayBillingResult()
}
