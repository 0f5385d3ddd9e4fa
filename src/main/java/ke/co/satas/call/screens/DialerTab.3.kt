package ke.co.satas.call.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.UserInfo
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "DialerTab"

// ── Top-level getters/setters ─────────────────────────────────────────────────

private inline var MutableState<String>.dialString: String
    get() = value
    set(v) { value = v }

private inline var MutableState<String>.lastDialled: String
    get() = value
    set(v) { value = v }

private inline var MutableState<String>.balance: String
    get() = value
    set(v) { value = v }

private inline var MutableState<Double>.balanceKes: Double
    get() = value
    set(v) { value = v }

private inline val State<UserInfo?>.balanceUserInfo: UserInfo?
    get() = value

private inline var MutableState<String>.did: String
    get() = value
    set(v) { value = v }

private inline var MutableState<String>.errorMsg: String
    get() = value
    set(v) { value = v }

private inline var MutableState<Boolean>.isLoading: Boolean
    get() = value
    set(v) { value = v }

private inline var MutableState<List<DeviceContact>>.contacts: List<DeviceContact>
    get() = value
    set(v) { value = v }

private inline var MutableState<List<RecentChip>>.recentChips: List<RecentChip>
    get() = value
    set(v) { value = v }

// ── Load helpers ──────────────────────────────────────────────────────────────

private fun loadBalance(
    scope: CoroutineScope,
    dsm: DataStoreManager,
    didState: MutableState<String>,
    context: Context,
    balanceKesState: MutableState<Double>,
    balanceState: MutableState<String>,
) {
    scope.launch {
        try {
            val user = withContext(Dispatchers.IO) { fetchUser(dsm) }
            // Set before the balance request, so the DID updates even when that request fails; a
            // null user clears it.
            didState.did = user?.did ?: ""
            val resp = withContext(Dispatchers.IO) { fetchBalance(context) }
            // A non-successful response keeps the previous balance values; only an exception
            // resets the text to "KES 0.00", and balanceKes is left unchanged then.
            if (resp.isSuccessful) {
                val amount = resp.body()?.amount ?: 0.0
                balanceKesState.balanceKes = amount
                // 1234.5 becomes "KES 1234.50"; the default locale may change the decimal
                // separator.
                balanceState.balance = "KES ${"%.2f".format(amount)}"
            }
        } catch (e: Exception) {
            Log.w(TAG, "loadBalance failed", e)
            balanceState.balance = "KES 0.00"
        }
    }
}

// ── Pull-to-refresh ───────────────────────────────────────────────────────────

private inline var MutableState<Boolean>.refreshing: Boolean
    get() = value
    set(v) { value = v }

private fun refreshAll(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    dsm: DataStoreManager,
    didState: MutableState<String>,
    context: Context,
    balanceKesState: MutableState<Double>,
    balanceState: MutableState<String>,
) {
    scope.launch {
        refreshing.refreshing = true
        // loadBalance starts its own coroutine and returns at once, so the indicator does not wait
        // for the balance; the 800 ms delay only keeps it visible briefly.
        loadBalance(scope, dsm, didState, context, balanceKesState, balanceState)
        // Any failure here is discarded so the indicator is still cleared afterwards.
        try { LinphoneManager.refreshRegistrations() } catch (e: Throwable) {}
        delay(800)
        refreshing.refreshing = false
    }
}

// ── Nairobi time ──────────────────────────────────────────────────────────────

private inline var MutableState<String>.nairobiTimeStr: String
    get() = value
    set(v) { value = v }

/**
 * Gives e.g. "3:07 PM", or an empty string if the zone lookup or formatting throws.
 */
private fun formatNairobiTime(): String = runCatching {
    val fmt = DateTimeFormatter.ofPattern("h:mm a")
    ZonedDateTime.now(ZoneId.of("Africa/Nairobi")).format(fmt)
}.getOrDefault("")
