/*
 * Renders a wallet card body with three parts: a header row with a refresh control, the balance
 * amount, and a line estimating the minutes left. The balance and the refreshing flag are shared
 * MutableStates, and tapping refresh passes both to RefreshBalanceAction. User info collected from
 * the manager's flow decides whether amounts show in KES or, for the "diaspora" plan, in USD.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.kesPerUsd

/**
 * Invoked with the card's ColumnScope, so an instance can serve as a card body; the card
 * receiver is unused.
 */
class WalletBalanceContent(
    private val manager: DataStoreManager,
    private val refreshing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val balance: MutableState<Double>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Balance", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                // While refreshing is true, the spinner takes the button's place, so no second
                // refresh can be started from this card until the flag clears.
                if (refreshing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = Color.White, strokeWidth = 2.dp,
                    )
                } else {
                    // A fresh action is built on each recomposition, holding the same shared
                    // states this class reads.
                    IconButton(
                        onClick = RefreshBalanceAction(scope, refreshing, context, balance),
                        modifier = Modifier.size(20.dp),
                    ) {
                        Icon(
                            Icons.Default.Refresh, null,
                            tint = Color.White.copy(alpha = 0.6f),
                        )
                    }
                }
            }
            // Keying remember on manager keeps one flow instance across recompositions, so
            // collectAsState doesn't restart collection.
            val userInfoFlow = remember(manager) { manager.userInfo }
            // Before the first emission this is null, so the card shows KES with the non-diaspora
            // default rate.
            val balUserInfo by userInfoFlow.collectAsState(initial = null)
            val isDias = balUserInfo?.ratePlan == "diaspora"
            // The balance is held in KES, and multiplying by fx converts it to USD.
            val fx = 1.0 / balUserInfo.kesPerUsd()
            Text(
                text = if (isDias) "$${"%.2f".format(balance.value * fx)}" else "KES ${"%.2f".format(balance.value)}",
                color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold,
            )
            // A missing, zero or negative homeRateKes falls back to a plan default: 6.48 KES for
            // diaspora, 3.0 otherwise.
            val baseKes = balUserInfo?.homeRateKes?.takeIf { it > 0.0 } ?: if (isDias) 6.48 else 3.0
            val rateStr = if (isDias) "$${"%.2f".format(baseKes * fx)}" else "KES ${"%.0f".format(baseKes)}"
            // baseKes is always positive here, so the division is defined; for example, 648 KES at
            // 6.48 per minute shows "100 mins".
            val mins = balance.value / baseKes
            Text(
                text = "@ $rateStr/min · ${"%.0f".format(mins)} mins remaining",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
        }
    }

}
