/*
 * Draws a refresh icon button whose click hides any open payment web view, clears its URL, then
 * reloads the balance using the shared state.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RefreshButton(
    showWebView: MutableState<Boolean>,
    pesapalUrl: MutableState<String>,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    context: Context,
    balance: MutableState<Double>
) {
    // Unlike RefreshBalanceAction, this click also resets the web view state, so a refresh also
    // closes any payment page that is still open.
    IconButton(
        onClick = {
            showWebView.value = false
            pesapalUrl.value = ""
            loadBalance(scope, refreshing, context, balance)
        }
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
    }
}
