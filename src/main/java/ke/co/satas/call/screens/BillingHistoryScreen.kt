/*
 * Loads top-up history and account transactions once, wraps them as BillingEvent.TopUp and
 * BillingEvent.CallCharge, and shows them as cards, newest first. sortKey serves both to order the
 * events and as the date text. Descending order therefore means newest first only while both
 * record kinds use one sortable timestamp format, such as ISO-8601. A spinner shows until loading
 * ends, then either a message or the list.
 */
package ke.co.satas.call.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.ui.theme.SatasColors
import kotlin.math.abs

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillingHistoryScreen(navController: NavController) {
    val context = LocalContext.current
    val events = remember { mutableStateOf(emptyList<BillingEvent>()) }
    val loading = remember { mutableStateOf(true) }

    // Top-ups and call charges are merged into one list, newest first; top-up transactions are
    // left out, as the top-up list already holds them. A failed request leaves the list empty and
    // still clears the spinner.
    LaunchedEffect(Unit) {
        // Both requests share one runCatching. If the transactions call throws, the top-ups
        // already fetched are dropped too and the list stays empty.
        runCatching {
            val api = ApiClient.get(context)
            // A non-2xx reply has a null body and becomes an empty list here rather than an error.
            val topUps = api.getTopUpHistory().body()?.data.orEmpty().map { BillingEvent.TopUp(it) }
            val charges = api.getTransactions().body()?.data.orEmpty()
                .filter { it.type == "call" }.map { BillingEvent.CallCharge(it) }
            // Top-ups come first in the joined list and sortedByDescending is stable, so on equal
            // keys a top-up stays above a call charge.
            events.value = (topUps + charges).sortedByDescending { it.sortKey }
        }
        loading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Billing history", fontWeight = FontWeight.Bold) },
                navigationIcon = { WalletBackButton(navController) },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when {
                // Branch order matters: the spinner wins over the empty check, since events is
                // empty while loading.
                loading.value -> CircularProgressIndicator()
                events.value.isEmpty() -> Text("No billing history", color = MaterialTheme.colorScheme.outline)
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // No key is given, so rows are tracked by position.
                    items(events.value) { BillingEventCard(it) }
                }
            }
        }
    }
}

/**
 * Chooses a title, amount and detail for each event kind, then lays them out. abs makes positive
 * and negative charge amounts display alike. Example: a charge with no description, a number, a
 * duration of 42 and an amount of -12.5 shows the number as title, "-KES 12.50", and "number ·
 * 42s".
 */
@Composable
private fun BillingEventCard(e: BillingEvent) {
    // A top-up shows its receipt and status; a call charge its description or number and duration.
    val (title, amount, detail) = when (e) {
        is BillingEvent.TopUp -> Triple(
            "Top-up" + (e.record.mpesaReceipt?.let { " · $it" } ?: ""),
            "+KES ${"%.2f".format(e.record.amountKes)}",
            e.record.status,
        )
        is BillingEvent.CallCharge -> Triple(
            e.record.description ?: e.record.number ?: "Call charge",
            "-KES ${"%.2f".format(abs(e.record.amount))}",
            listOfNotNull(e.record.number, e.record.duration?.let { "${it}s" }).joinToString(" · "),
        )
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = SatasColors.surface),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = SatasColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Empty parts are dropped before joining, so a charge with no number or duration
                // shows only the date.
                Text(
                    listOf(detail, formatDateLite(e.sortKey)).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = SatasColors.muted, fontSize = 12.sp,
                )
            }
            // Top-up amounts are drawn in the success colour, charges in the danger colour.
            Text(
                amount, fontWeight = FontWeight.Bold,
                color = if (e is BillingEvent.TopUp) SatasColors.success else SatasColors.danger,
            )
        }
    }
}
