/*
 * Wraps loadBalance as a no-argument callback that holds the scope, refreshing flag, context and
 * balance state, so it can be passed as a handler.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RefreshBalanceAction(
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val context: Context,
    private val balance: MutableState<Double>
) : () -> Unit {
    override fun invoke() {
        loadBalance(scope, refreshing, context, balance)
    }
}
