package ke.co.satas.call.screens

import ke.co.satas.call.data.RateRow

/** Process-local snapshot of rate-card data, held in memory only. */
object RateCache {
    /**
     * Each field is volatile on its own, so readers may see a mix of old and new values across
     * fields.
     */
    @Volatile var rates: List<RateRow> = emptyList()
    @Volatile var defaultRow: RateRow? = null
    @Volatile var plan: String? = null
    /** Home rate — 3.0 until something sets it. */
    @Volatile var homeRateKes: Double = 3.0
}
