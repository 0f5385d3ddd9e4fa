/*
 * Places a call from the dialer tab as a function object that the screen invokes, reading and
 * writing Compose state it shares with the UI. It uses the typed number, or the last dialled one
 * when the field is empty. Service codes are dialled at once, and numbers that lookupCarrier
 * labels "International" are refused. Any other number gets a balance fetch on the IO dispatcher,
 * which is compared with the carrier's per-minute rate. The call is then either placed, followed
 * by navigation to the in-call route, or refused with a prompt to top up.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.navigation.NavController

import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DialerTabCallAction(
    private val navController: NavController,
    private val isDiasporaUser: Boolean,
    private val scope: CoroutineScope,
    private val dialStringState: MutableState<String>,
    private val lastDialledState: MutableState<String>,
    private val errorMsgState: MutableState<String>,
    private val dsm: DataStoreManager,
    private val isLoadingState: MutableState<Boolean>,
    private val context: Context,
    private val didState: MutableState<String>,
    private val balanceKesState: MutableState<Double>,
    private val balanceState: MutableState<String>,
) : () -> Unit {
    /**
     * These delegates write straight into the MutableState objects the screen observes, so each
     * assignment below updates the UI.
     */
    private var dialString by dialStringState
    private var lastDialled by lastDialledState
    private var errorMsg by errorMsgState
    private var isLoading by isLoadingState

    override fun invoke() {
        // An empty field redials the last number, so a dialString of "" with a lastDialled of
        // "0712345678" gives n = "0712345678".
        val n = dialString.ifEmpty { lastDialled }
        if (n.isEmpty()) { errorMsg = "Enter a number"; return }

        // Service / shortcode paths: '*' prefix OR 1-6 digits once non-digits are stripped.
        val isServiceCode = n.startsWith("*") ||
            n.filter { it.isDigit() }.length in 1..6
        // "*144#" matches by its prefix, and "(100)" strips to "100", three digits, so it matches
        // too. "0712345678" keeps ten digits and goes on to the carrier check. Service codes skip
        // the balance check.
        if (isServiceCode) {
            // Copying the fallback number into the field shows the user which number is being
            // called.
            if (dialString.isEmpty()) dialString = n
            errorMsg = ""
            LinphoneManager.makeCall(n)
            navController.navigate("incall/${Uri.encode(n)}")
            return
        }

        // Numbers outside the supported destinations are rejected.
        val carrier = lookupCarrier(n)
        if (carrier.displayName == "International") {
            errorMsg = if (isDiasporaUser)
                "Your plan covers calls to Kenyan numbers only."
            else
                "Calls to this country aren't available yet."
            return
        }

        if (dialString.isEmpty()) dialString = n
        errorMsg = ""
        scope.launch {
            isLoading = true
            // A failed request or a missing body both count as 0.0, so any positive rate then
            // blocks the call.
            val bal = try {
                withContext(Dispatchers.IO) {
                    val resp = ApiClient.get(context).getBalance()
                    resp.body()?.balanceKes ?: 0.0
                }
            } catch (e: Exception) {
                Log.w("DialerTab", "getBalance pre-call failed", e); 0.0
            }
            // Clearing the flag before branching stops the spinner shown by DialerTabCallIcon on
            // either outcome.
            isLoading = false
            val rateKes = lookupCarrier(n).ratePerMinKes
            // With a balance of 5.0 and a rate of 2.5 the call goes ahead, while a balance of 1.0
            // is refused.
            if (bal < rateKes) {
                errorMsg = "Not enough balance. Top up to call."
                loadBalance(scope, dsm, didState, context, balanceKesState, balanceState)
            } else {
                // The last number is saved only after the balance check passes, so a refused
                // number never becomes the redial fallback.
                dsm.saveLastDialled(n)
                lastDialled = n
                LinphoneManager.makeCall(n)
                navController.navigate("incall/${Uri.encode(n)}")
            }
        }
    }
}
