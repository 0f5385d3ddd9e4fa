/*
 * Suspends until the lastDialled flow emits, then returns only that first value.
 */
package ke.co.satas.call.screens

import ke.co.satas.call.data.DataStoreManager

import kotlinx.coroutines.flow.first

internal suspend fun readLastDialled(dsm: DataStoreManager): String? =
    dsm.lastDialled.first()
