/*
 * Builds the wallet screen. On first composition it loads the KES balance, the diaspora packages
 * and the Google Play products. It then offers three top-up paths: an M-Pesa STK push, a Pesapal
 * card checkout in an in-screen WebView, and Play purchases. Screen state lives in remembered
 * MutableState values. Helpers such as loadBalance, stkPush and startPesapal write these values
 * from coroutines in the composable's scope, so each result re-renders the screen. While
 * showWebView is true the WebView replaces the whole scrolling column.
 */
package ke.co.satas.call.screens

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.android.billingclient.api.ProductDetails
import com.google.gson.JsonParser
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.PesapalTopUpRequest
import ke.co.satas.call.data.PlayBilling
import ke.co.satas.call.data.PlayBillingResult
import ke.co.satas.call.ui.theme.SatasColors
import ke.co.satas.call.ui.theme.primary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletTab(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dsm = remember { DataStoreManager(context) }
    // Keyed on dsm so the same flow is collected across recompositions. The value stays null until
    // the DataStore emits, and until then a Play buy button shows the sign-in prompt.
    val userInfo by remember(dsm) { dsm.userInfo }.collectAsState(initial = null)
    val snackbarState = remember { SnackbarHostState() }
    // Starts at 0.0 and is overwritten only by a successful balance fetch or a Play credit, so a
    // failed refresh keeps the last shown value.
    val balance = remember { mutableStateOf(0.0) }
    val refreshing = remember { mutableStateOf(false) }
    val showWebView = remember { mutableStateOf(false) }
    val pesapalUrl = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    // Last answer from a top-up request or from Google Play, shown under the top-up buttons.
    val message = remember { mutableStateOf("") }
    val packages = remember { mutableStateOf(emptyList<DiasporaPackage>()) }
    val googleProducts = remember { mutableStateOf(emptyList<ProductDetails>()) }
    // Shown on a line of its own, so that it can't replace a top-up's answer that came first.
    val googleUnavailable = remember { mutableStateOf(false) }
    // Created once per composition. Its callback turns every Play result into the message text
    // and, on a credit, also updates the balance.
    val billing = remember {
        PlayBilling(context) { r ->
            message.value = when (r) {
                is PlayBillingResult.Credited -> {
                    // The server's balance wins when it is sent. Otherwise the credit is added
                    // locally: a balance of 100.0 with a credit of 50.0 and a null balanceKes
                    // becomes 150.0.
                    balance.value = r.balanceKes ?: (balance.value + r.creditedKes)
                    "Top-up credited: KES ${"%.2f".format(r.creditedKes)}"
                }
                PlayBillingResult.Pending -> "Payment pending. Your balance will update once it clears."
                PlayBillingResult.Cancelled -> "Purchase cancelled"
                is PlayBillingResult.Failed -> r.message
            }
        }
    }
    // Keyed on the remembered billing instance, so the effect is set up once and the returned
    // disposer runs when the tab leaves composition.
    DisposableEffect(billing) { PlayBillingDisposable(billing) }

    // Runs once each time the tab enters composition. loadBalance launches its own coroutine, so
    // the balance loads alongside the package and product requests below.
    LaunchedEffect(Unit) {
        loadBalance(scope, refreshing, context, balance)
        try {
            // A null body gives an empty list. Only the "diaspora" plan is kept, and toInt
            // truncates the amounts, so 12.99 shows as 12.
            packages.value = ApiClient.get(context).getPackages().body()?.items.orEmpty()
                .filter { it.plan == "diaspora" }
                .map { DiasporaPackage(it.id, it.amountCurrency.toInt(), it.amountKes.toInt(), it.displayMinutes, it.bonusPct, it.badge) }
            // A failed or empty response gives a null body, which skips the Play query entirely.
            val google = fetchGoogleProducts(context).body()
            // Products the backend offers are priced by Google Play; with no store connected none
            // come back, and the wallet says so instead of listing them.
            if (google?.enabled == true) {
                googleProducts.value = billing.productDetails(google.products.map { it.productId })
                // Set only when the backend enables Play products. If it does not, neither the
                // products nor the unavailable line appear.
                googleUnavailable.value = googleProducts.value.isEmpty()
            }
        } catch (e: Exception) {
            Log.w("WalletTab", "top-up options fetch failed: ${e.message}")
        }
        // After the product query, so both don't start a Play connection at once.
        billing.redeemUnfinished()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Wallet", fontWeight = FontWeight.Bold) },
                navigationIcon = { WalletBackButton(navController) },
                actions = {
                    IconButton(onClick = { navController.navigate("billing_history") }) {
                        Icon(Icons.Filled.History, contentDescription = "Billing history")
                    }
                    RefreshButton(showWebView, pesapalUrl, scope, refreshing, context, balance)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarState) },
    ) { padding ->
        // Pesapal checkout; its callback page closes the WebView and reloads the balance.
        if (showWebView.value) {
            // The factory runs once, when the view is created, and reads pesapalUrl at that
            // moment. With no update block, a later change to the URL does not reload the page.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        webViewClient = PesapalWebViewClient(
                            PaymentSubmittedAction(scope, showWebView, pesapalUrl, snackbarState, refreshing, context, balance)
                        )
                        loadUrl(pesapalUrl.value)
                    }
                },
                modifier = Modifier.fillMaxSize().padding(padding),
            )
        } else Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = primary),
            ) { WalletBalanceContent(dsm, refreshing, scope, context, balance)(this) }

            OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(),
                label = { Text("M-Pesa phone number") }, singleLine = true)
            OutlinedTextField(amount.value, { amount.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Amount (KES)") }, singleLine = true)
            // Phone and amount are passed as raw field text; stkPush turns an amount that is not a
            // number into 0.0.
            Button(onClick = { stkPush(scope, context, phone.value, amount.value, message) }, Modifier.fillMaxWidth()) {
                Text("Pay with M-Pesa")
            }
            OutlinedButton(
                onClick = { startPesapal(scope, context, PesapalTopUpRequest(amount = amount.value.toDoubleOrNull()), pesapalUrl, showWebView, message) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Pay by card (Pesapal)") }
            // Stays hidden until a top-up or purchase produces text.
            if (message.value.isNotEmpty()) Text(message.value, color = SatasColors.body, fontSize = 13.sp)

            if (packages.value.isNotEmpty()) Text("Diaspora packages", color = SatasColors.ink, fontWeight = FontWeight.Bold)
            packages.value.forEach { p ->
                Surface(
                    onClick = { startPesapal(scope, context, PesapalTopUpRequest(packageId = p.id, currency = "USD"), pesapalUrl, showWebView, message) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = SatasColors.surface,
                    border = androidx.compose.foundation.BorderStroke(1.dp, SatasColors.border),
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The first $ is a literal dollar sign and the second starts the
                            // template, so 10 shows as "$10".
                            Text("$${p.usd}", color = SatasColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text("KES ${p.kes} · ${p.mins} mins", color = SatasColors.muted, fontSize = 12.sp)
                        }
                        p.badge?.let { Text(it, color = SatasColors.warning, fontSize = 12.sp) }
                        // Only a positive bonus is shown; a package with 0 shows no bonus text.
                        if (p.bonus > 0) Text(" +${p.bonus}% bonus", color = SatasColors.success, fontSize = 12.sp)
                    }
                }
            }

            if (googleUnavailable.value) Text("Google Play billing is unavailable on this device", color = SatasColors.muted, fontSize = 13.sp)
            googleProducts.value.forEach { d ->
                OutlinedButton(
                    onClick = {
                        // Google needs the account id to tie the purchase to this user.
                        val uuid = userInfo?.uuid
                        if (uuid == null) scope.launch { showSignInPrompt(snackbarState) }
                        else billing.buy(context as Activity, d, uuid)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("${d.name} · ${d.oneTimePurchaseOfferDetails?.formattedPrice ?: ""}") }
            }
        }
    }
}

/** Wallet balance in KES; the refreshing flag shows the card's spinner while the request runs. */
internal fun loadBalance(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    context: Context,
    balance: MutableState<Double>,
) {
    // refreshing is reset after the catch, so the spinner stops whether the fetch succeeded or
    // failed.
    scope.launch {
        refreshing.value = true
        try {
            balance.value = fetchBalanceKes(context)
        } catch (e: Exception) {
            Log.w("WalletTab", "balance fetch failed: ${e.message}")
        }
        refreshing.value = false
    }
}

/** Asks the backend to send an M-Pesa STK push to the phone; its answer is shown as is. */
private fun stkPush(scope: CoroutineScope, context: Context, phone: String, amount: String, message: MutableState<String>) {
    scope.launch {
        message.value = try {
            // A non-numeric amount is sent as 0.0: "abc" becomes 0.0, while "150" becomes 150.0.
            val resp = ApiClient.get(context).initiateStkPush(mapOf("phone" to phone, "amount" to (amount.toDoubleOrNull() ?: 0.0)))
            // Fallback order: the success body's message, then the error body's "error" text, then
            // the status code, for example "M-Pesa request failed (502)".
            resp.body()?.message ?: errorText(resp) ?: "M-Pesa request failed (${resp.code()})"
        } catch (e: Exception) {
            "No connection: ${e.message}"
        }
    }
}

/** Starts a Pesapal checkout and opens its redirect page in the WebView. */
private fun startPesapal(
    scope: CoroutineScope,
    context: Context,
    request: PesapalTopUpRequest,
    pesapalUrl: MutableState<String>,
    showWebView: MutableState<Boolean>,
    message: MutableState<String>,
) {
    scope.launch {
        try {
            val resp = ApiClient.get(context).initiatePesapalTopUp(request)
            // The URL is null when the body is null, as on an error response, or when the backend
            // sends no redirect URL; either case falls through to the message.
            val url = resp.body()?.redirectUrl
            if (url != null) {
                pesapalUrl.value = url
                showWebView.value = true
            } else {
                // Uses the same fallback order as stkPush: the body's error, then the error JSON,
                // then the status code.
                message.value = resp.body()?.error ?: errorText(resp) ?: "Pesapal top-up failed (${resp.code()})"
            }
        } catch (e: Exception) {
            message.value = "No connection: ${e.message}"
        }
    }
}

/** The backend's {"error": ...} text of a failed response; Retrofit has already buffered it. */
private fun errorText(resp: Response<*>): String? =
    runCatching { JsonParser.parseString(resp.errorBody()?.string()).asJsonObject["error"].asString }.getOrNull()
