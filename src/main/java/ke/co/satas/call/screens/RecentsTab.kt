/*
 * Shows the user's recent calls from the server as a pull-to-refresh list, with a missed-only
 * filter and a button on each row to call the number back. RecentsTab owns the state holders, and
 * fetchCalls writes results or an error into them from a coroutine. Recomposition then picks a
 * loading, error, empty or list view. Each row is drawn by CallHistoryItem, which turns a
 * CallRecord into a direction icon, duration and cost text, and a status line that cdrSip builds
 * from either a numeric SIP code or a hangup cause string. Call-backs go through initiateCall,
 * which also stores the number as last dialled.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.CallRecord
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.kesPerUsd
import ke.co.satas.call.ui.theme.SatasColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun RecentsTab(navController: NavController? = null) {
    val context     = LocalContext.current
    val scope       = rememberCoroutineScope()
    // calls keeps its last good value between fetches, because fetchCalls assigns it only when a
    // response succeeds.
    val calls       = remember { mutableStateOf<List<CallRecord>>(emptyList()) }
    val loading     = remember { mutableStateOf(true) }
    // The two flags mark two kinds of fetch: loading replaces the whole screen with a spinner,
    // while refreshing keeps the current content and only drives the pull indicator.
    val refreshing  = remember { mutableStateOf(false) }
    // An empty string means no error. fetchCalls clears it before each attempt, and any non-empty
    // text outranks the list in the when below.
    val error       = remember { mutableStateOf("") }
    val showMissedOnly = remember { mutableStateOf(false) }

    // Diaspora: load userInfo for KES/USD label
    val recentsDsm = remember { DataStoreManager(context) }
    // Starts as null until the store emits, so until then isDiasporaInRecents is false and costs
    // show in KES.
    val recentsUserInfo = recentsDsm.userInfo.collectAsState(initial = null)
    val isDiasporaInRecents = recentsUserInfo.value?.ratePlan == "diaspora"

    // Each call launches a separate coroutine in the composition's scope, so a fetch still running
    // is cancelled when RecentsTab leaves composition.
    fun load() {
        scope.launch {
            loading.value = true
            fetchCalls(error, context, calls)
            loading.value = false
        }
    }

    fun refresh() {
        scope.launch {
            refreshing.value = true
            fetchCalls(error, context, calls)
            refreshing.value = false
        }
    }

    // Keyed on Unit, so the first load runs once when the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    val pullRefreshState = rememberPullRefreshState(
        refreshing    = refreshing.value,
        onRefresh     = { refresh() },
    )

    Box(
        modifier  = Modifier.fillMaxSize().pullRefresh(pullRefreshState),
        contentAlignment = Alignment.TopStart,
    ) {
        // Order matters here. While loading, nothing else is shown, and an error outranks both the
        // empty message and the list, so a failed pull refresh replaces a list already on screen
        // with the error and a Retry button.
        when {
            loading.value -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
            error.value.isNotEmpty() -> {
                Column(
                    modifier              = Modifier.align(Alignment.Center),
                    horizontalAlignment   = Alignment.CenterHorizontally,
                ) {
                    Text(text = error.value, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { load() }) { Text("Retry") }
                }
            }
            // Reached only after a successful fetch that returned no records.
            calls.value.isEmpty() -> {
                Column(
                    modifier              = Modifier.align(Alignment.Center),
                    horizontalAlignment   = Alignment.CenterHorizontally,
                ) {
                    Text(text = "No recent calls", color = MaterialTheme.colorScheme.outline)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { load() }) { Text("Refresh") }
                }
            }
            else -> {
                LazyColumn {
                    // The filter chip sits in the list's first item, so it scrolls with the rows
                    // and stays reachable even when the filter leaves no calls.
                    item {
                        Row(
                            modifier              = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            FilterChip(
                                selected = showMissedOnly.value,
                                onClick  = { showMissedOnly.value = !showMissedOnly.value },
                                label    = { Text("Missed only", fontSize = 12.sp) },
                            )
                        }
                        HorizontalDivider()
                    }
                    val displayedCalls = if (showMissedOnly.value) calls.value.filter { it.isMissed } else calls.value
                    // calls is non-empty in this branch, so an empty result here only happens with
                    // the missed filter on; for example, three answered calls with the chip
                    // selected show this message instead of rows.
                    if (displayedCalls.isEmpty()) {
                        item {
                            Box(
                                modifier         = Modifier.fillMaxWidth().padding(32.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("No missed calls", color = MaterialTheme.colorScheme.outline)
                            }
                        }
                    }
                    // kesPerUsd is read from the current user info, which may still be null before
                    // the store emits.
                    items(displayedCalls) { call ->
                        CallHistoryItem(
                            call               = call,
                            onCall             = { phone -> initiateCall(context, phone, scope, navController) },
                            isDiasporaInRecents = isDiasporaInRecents,
                            kesPerUsd           = recentsUserInfo.value.kesPerUsd(),
                        )
                        // An inset divider is drawn after every row, including the last.
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 72.dp),
                            color    = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
                        )
                    }
                }
            }
        }

        // Declared last in the Box so it draws over the list content.
        PullRefreshIndicator(
            refreshing = refreshing.value,
            state      = pullRefreshState,
            modifier   = Modifier.align(Alignment.TopCenter),
        )
    }
}

// Call back from a row: the number is saved as last dialled, the call is placed and the in-call
// screen opens.
internal fun initiateCall(context: Context, number: String, scope: CoroutineScope, navController: NavController?) {
    // The save runs in its own coroutine, so the call is placed and the screen opened without
    // waiting for the store write to finish.
    scope.launch { saveLastDialled(context, number) }
    LinphoneManager.makeCall(number)
    // With no NavController, which is RecentsTab's default, the call is still placed but no screen
    // opens.
    navController?.navigate("incall/$number")
}

// The side work of a call back: remembers the number as last dialled, as the dialer does.
internal suspend fun saveLastDialled(context: Context, number: String) {
    // A new DataStoreManager is made on each call rather than a shared one.
    DataStoreManager(context).saveLastDialled(number)
}

private suspend fun fetchCalls(
    error: MutableState<String>,
    context: Context,
    calls: MutableState<List<CallRecord>>,
) {
    // Cleared first, so a Retry or refresh that succeeds removes the old message.
    error.value = ""
    try {
        // Prefer the paginated endpoint
        val resp = withContext(Dispatchers.IO) {
            // Requests the first page of 50 records. A successful body with no data becomes an
            // empty list, which the tab shows as "No recent calls".
            ApiClient.get(context).getCalls(1, 50)
        }
        when {
            resp.isSuccessful -> calls.value = resp.body()?.data ?: emptyList()
            else -> {
                // Fall back to legacy endpoint
                val legacy = withContext(Dispatchers.IO) {
                    // Tried only when the paginated request returns a non-success status. An
                    // exception from the first request skips this and goes straight to the catch.
                    ApiClient.get(context).getCallHistory()
                }
                if (legacy.isSuccessful) {
                    calls.value = legacy.body()?.data ?: emptyList()
                } else {
                    // The code shown is the paginated endpoint's status, not the legacy one's.
                    error.value = "Could not load history (${resp.code()})"
                }
            }
        }
    } catch (e: Exception) {
        // Network or parsing failures land here, and the message text is cut to its first 50
        // characters.
        error.value = "Network error: ${e.message?.take(50)}"
    }
}

@Composable
fun CallHistoryItem(call: CallRecord, isDiasporaInRecents: Boolean = false, kesPerUsd: Double = 129.0, onCall: (String) -> Unit) {
    // Missed outranks direction. The direction match ignores case, and any value other than
    // "inbound", including an empty one, gets the outgoing arrow.
    val (icon, iconColor) = when {
        call.isMissed -> Icons.Filled.CallMissed to SatasColors.danger
        call.direction.lowercase() == "inbound"  -> Icons.Filled.CallReceived to SatasColors.success
        else                                     -> Icons.Filled.CallMade to MaterialTheme.colorScheme.primary
    }
    // For example, 125 seconds gives "2m 5s", 45 gives "45s" and 0 gives "No answer"; a missed
    // call shows "Missed" whatever its duration.
    val durationStr = when {
        call.isMissed                -> "Missed"
        call.durationSeconds >= 60   -> "${call.durationSeconds / 60}m ${call.durationSeconds % 60}s"
        call.durationSeconds > 0     -> "${call.durationSeconds}s"
        else                         -> "No answer"
    }
    // Timestamp is shown in the device's time zone; nothing is drawn without one
    val localFormatter   = DateTimeFormatter.ofPattern("dd MMM, HH:mm")
        .withZone(ZoneId.systemDefault())
    // The else branch evaluates null ?: return, which leaves the function early, so below here
    // timeStr is always a String.
    val timeStr = if (call.timestamp.isNotEmpty()) {
        try {
            val instant = Instant.parse(call.timestamp)
            localFormatter.format(instant)
        } catch (e: Exception) {
            // Instant.parse needs an ISO-8601 instant with an offset, such as a trailing Z.
            // Anything else falls back to the raw text cut to 16 characters with T swapped for a
            // space, giving a date-and-minutes form left unconverted to the device zone.
            call.timestamp.take(16).replace("T", " ")
        }
    } else null ?: return

    // SIP result line
    val sip        = cdrSip(call)
    // trim drops the trailing space when the label is empty, so an unmapped code such as 415 gives
    // "415 · " followed by the time.
    val sipLine    = "${sip.code} ${sip.label}".trim() + " · $timeStr"

    // Cost suffix — diaspora shows USD, KES user shows KES
    val costText = buildString {
        append(durationStr)
        // Cost text is added only for positive amounts; a zero or negative cost leaves just the
        // duration.
        if (call.costAmount > 0) {
            if (isDiasporaInRecents) {
                // costAmount is treated as KES and divided by the rate, so 258.0 at 129.0 gives
                // "$2.00". ${"$"} writes a literal dollar sign inside the template.
                append(" · ${"$"}${"%.2f".format(call.costAmount / kesPerUsd)}")
            } else {
                append(" · KES ${"%.2f".format(call.costAmount)}")
            }
        }
    }

    Row(
        modifier              = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = icon,
            contentDescription = call.direction,
            modifier           = Modifier.size(24.dp),
            tint               = iconColor,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the icon and call button, so a
        // long number is ellipsized instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = call.number, fontWeight = FontWeight.Medium, fontSize = 16.sp,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Line 2: duration · cost
            Text(text = costText, fontSize = 12.sp,
                 color = MaterialTheme.colorScheme.outline)
            // Line 3: SIP code + timestamp
            Text(
                text     = sipLine,
                fontSize = 11.sp,
                color    = if (sip.ok) MaterialTheme.colorScheme.outline
                           else SatasColors.danger,
            )
        }
        // Passes the row's own number to onCall, which RecentsTab wires to initiateCall.
        IconButton(onClick = { onCall(call.number) }) {
            Icon(Icons.Filled.Phone, contentDescription = "Call ${call.number}",
                 modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Turns a record into a code, a label and an ok flag for the status line. A non-null sipCode
 * always decides the result, and hangupCause is consulted only when sipCode is null. An unmapped
 * or null cause yields "—" as the code, with the raw cause, or "—", as the label.
 */
private fun cdrSip(call: CallRecord): SipResult {
    // Prefer the numeric sipCode field
    call.sipCode?.let { code ->
        val label = when (code) {
            200  -> "OK"
            480  -> "Unavailable"
            404  -> "Not found"
            487  -> "Cancelled"
            486  -> "Busy"
            408  -> "Timeout"
            500  -> "Server error"
            503  -> "Service unavailable"
            603  -> "Declined"
            488  -> "Incompatible"
            else -> ""
        }
        // Only 200 counts as ok, so every other code, known or not, paints the status line in the
        // danger colour; unknown codes keep their number with an empty label.
        return SipResult(code.toString(), label, code == 200)
    }
    // Fall back to mapping the hangupCause field
    return when (call.hangupCause ?: "") {
        "NORMAL_CLEARING", "NORMAL_UNSPECIFIED"     -> SipResult("200", "OK",                  true)
        "USER_NOT_REGISTERED", "NO_ANSWER",
        "NO_USER_RESPONSE"                          -> SipResult("480", "No answer",            false)
        "USER_BUSY"                                 -> SipResult("486", "Busy",                 false)
        "ORIGINATOR_CANCEL", "LOSE_RACE"            -> SipResult("487", "Cancelled",            false)
        "UNALLOCATED_NUMBER"                        -> SipResult("404", "Not found",            false)
        "CALL_REJECTED"                             -> SipResult("603", "Declined",             false)
        "INCOMPATIBLE_DESTINATION"                  -> SipResult("488", "Incompatible",         false)
        "NORMAL_TEMPORARY_FAILURE"                  -> SipResult("503", "Service unavailable",  false)
        "RECOVERY_ON_TIMER_EXPIRE", "ALLOTTED_TIMEOUT" -> SipResult("408", "Timeout",           false)
        else                                        -> SipResult("—",   call.hangupCause ?: "—", false)
    }
}
