/*
 * Handles a finished payment by closing the payment web view and clearing its URL. It then reloads
 * the balance twice in the given scope, because the balance may not reflect the payment at first.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PaymentSubmittedAction(
    private val scope: CoroutineScope,
    private val showWebView: MutableState<Boolean>,
    private val pesapalUrl: MutableState<String>,
    private val snackbarState: SnackbarHostState,
    private val refreshing: MutableState<Boolean>,
    private val context: Context,
    private val balance: MutableState<Double>
) : () -> Unit {
    override fun invoke() {
        showWebView.value = false
        pesapalUrl.value = ""
        scope.launch {
            delay(2000)
            loadBalance(scope, refreshing, context, balance)
            snackbarState.showSnackbar("Payment submitted! Balance will update shortly.")
            // showSnackbar suspends until the snackbar is dismissed, so the second reload runs at
            // least four seconds after that.
            delay(4000)
            loadBalance(scope, refreshing, context, balance)
        }
    }
}
