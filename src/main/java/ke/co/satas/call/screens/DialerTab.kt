/*
 * Builds the dialer screen: a scrollable upper section with local time, balance card, carrier and
 * rate chip, matched contact, the typed number and recent numbers, above a 4×3 keypad and a call
 * button. Top-level helpers reduce a typed number to a 254-prefixed canonical form, pick a carrier
 * and per-minute rate from the shared RateCache or from local prefix rules, and turn two-letter
 * codes into flag emoji. DialerTab keeps its values in MutableState objects and hands the objects
 * to loadBalance, refreshAll and the call action, which write them from coroutines so the screen
 * recomposes.
 */
package ke.co.satas.call.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.data.CallRecord
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.UserInfo
import ke.co.satas.call.data.kesPerUsd
import ke.co.satas.call.ui.theme.SatasColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

/**
 * Sub-label for every key of the 4×3 pad, with an empty string for keys that carry no letters and
 * "+" for 0, the key whose long press types a plus.
 */
internal val KEYPAD_LETTERS: Map<String, String> = mapOf(
    "1" to "", "2" to "ABC", "3" to "DEF",
    "4" to "GHI", "5" to "JKL", "6" to "MNO",
    "7" to "PQRS", "8" to "TUV", "9" to "WXYZ",
    "*" to "", "0" to "+", "#" to "",
)

/**
 * Result for empty input and for numbers that match no rate row and no local rule; the rate chip
 * treats its display name, "International", as the sign of an unknown destination.
 */
private val DEFAULT_CARRIER = CarrierInfo("International", 35.0, Color(0xFF6B7280))

/**
 * Groups a dialled number for display only; the stored entry keeps no spaces. Only the digits are
 * grouped, so a "+" inside the entry is kept solely through the hasPlus check on the 254 path.
 */
private fun formatKenyanDial(raw: String): String {
    if (raw.isEmpty()) return raw
    val digits = raw.filter { it.isDigit() }
    val hasPlus = raw.startsWith("+")

    // At least four digits are needed, so a bare "254" falls through and is returned exactly as
    // typed; "254712" becomes "254 712".
    if (digits.startsWith("254") && digits.length >= 4) {
        // A typed "+" is kept. For example, "+254712345678" becomes "+254 712 345 678".
        val prefix = if (hasPlus) "+254" else "254"
        // The digits after 254 go into groups of three, three and the rest, so any digits past the
        // ninth stay in the last group instead of being dropped.
        val rest = digits.drop(3)
        return buildString {
            append(prefix)
            if (rest.isNotEmpty()) {
                append(' '); append(rest.take(3))
                if (rest.length > 3) { append(' '); append(rest.drop(3).take(3)) }
                if (rest.length > 6) { append(' '); append(rest.drop(6)) }
            }
        }
    }
    // Local form with a leading 0 and at least five digits: "0712345678" gives "0712", then "345",
    // then "678", shown as "0712 345 678"; four or fewer digits stay as typed.
    if (digits.startsWith("0") && digits.length >= 5) {
        return buildString {
            append(digits.take(4))
            if (digits.length > 4) { append(' '); append(digits.drop(4).take(3)) }
            if (digits.length > 7) { append(' '); append(digits.drop(7)) }
        }
    }
    // Anything else, such as a number with another country code or a short entry, is shown
    // unchanged.
    return raw
}

/**
 * Diaspora users see the rate converted to dollars, so 35.0 KES at a kesPerUsd of 130.0 shows
 * "$0.27/min"; others see "KES 35.00/min".
 */
fun formatPerMin(kes: Double, diaspora: Boolean, kesPerUsd: Double): String =
    if (diaspora) "$" + "%.2f".format(kes / kesPerUsd) + "/min"
    else "KES " + "%.2f".format(kes) + "/min"

// Parses "#RRGGBB" / "#AARRGGBB"; a missing or malformed value falls back to grey.
private fun parseHex(c: String?): Color {
    if (c == null) return Color(0xFF6B7280)
    return try {
        val v = c.removePrefix("#")
        // A six-digit value is made opaque by prefixing "FF", so "#112233" becomes 0xFF112233; an
        // eight-digit value keeps its own alpha, and a parse failure from toLong lands in the
        // catch below.
        Color((if (v.length == 6) "FF$v" else v).toLong(16))
    } catch (_: Throwable) { Color(0xFF6B7280) }
}

/**
 * Local prefix rules used when the rate cache gives no row. The three named-carrier patterns are
 * tried before the generic "254" case, so that case catches only Kenyan numbers they miss; the
 * rate is read from RateCache.homeRateKes at call time.
 */
private fun fallbackCarrier(canon: String): CarrierInfo = when {
    // Matches 254 followed by 7 and two digits in the listed ranges, or by 11 and a digit from 0
    // to 5, then any further digits.
    Regex("""^254(7(0[0-9]|1[0-9]|2[0-9]|4[0-9]|5[7-9]|9[0-9])|11[0-5])\d*""").matches(canon) ->
        CarrierInfo("Safaricom Kenya", RateCache.homeRateKes, Color(0xFF22C55E))
    Regex("""^254(7(3[0-9]|5[0-6]|6[0-8]|8[0-9])|10[0-2])\d*""").matches(canon) ->
        CarrierInfo("Airtel Kenya", RateCache.homeRateKes, Color(0xFFDC2626))
    Regex("""^254(77[0-9])\d*""").matches(canon) ->
        CarrierInfo("Telkom Kenya", RateCache.homeRateKes, Color(0xFF0EA5E9))
    canon.startsWith("254") -> CarrierInfo("Kenya", RateCache.homeRateKes, Color(0xFF6B7280))
    else -> DEFAULT_CARRIER
}

/**
 * Canonicalises the number, then takes the rate-card row with the longest matching prefix, or the
 * card's default row, or the local rules as a last step.
 */
internal fun lookupCarrier(rawPhone: String): CarrierInfo {
    val digits = rawPhone.filter { it.isDigit() }
    if (digits.isEmpty()) return DEFAULT_CARRIER
    // "0712345678" (ten digits with a leading 0) and "712345678" (nine digits starting with 7)
    // both become "254712345678"; anything else is used as its bare digits.
    val canon = when {
        digits.startsWith("0") && digits.length == 10 -> "254${digits.drop(1)}"
        !digits.startsWith("254") && digits.startsWith("7") && digits.length == 9 -> "254$digits"
        else -> digits
    }
    // 1. Prefer the cached rate card (longest matching prefix, then its default row).
    val rates = RateCache.rates
    if (rates.isNotEmpty()) {
        // Sorting by prefix length makes the most specific row win: with rows for "254" and
        // "2547", the number 254712345678 takes the "2547" row.
        val match = rates.sortedByDescending { it.prefix.length }
            .firstOrNull { canon.startsWith(it.prefix) }
            ?: RateCache.defaultRow
        // A non-empty card with no matching row and no default row falls through to the local
        // rules.
        if (match != null) {
            return CarrierInfo(match.displayName, match.ratePerMin, parseHex(match.brandColor))
        }
    }
    // 2. Fall back to local Kenyan prefix heuristics.
    return fallbackCarrier(canon)
}


// Talk-time estimate in whole minutes; 0 when the rate is not positive.
internal fun talkTimeMin(balanceKes: Double, ratePerMin: Double): Int =
    if (ratePerMin > 0) (balanceKes / ratePerMin).toInt() else 0

/**
 * Uppercased first letters of the first two words: "north gate office" gives "NG"; empty pieces
 * from repeated spaces have no first character and are skipped.
 */
internal fun avatarInitials(name: String): String =
    name.split(" ").mapNotNull { it.firstOrNull()?.uppercase() }.take(2).joinToString("")

/**
 * The dialer composable. Typing changes only dialString; the carrier chip, contact match and
 * formatted display are all recomputed from it on each composition. The call itself runs in
 * DialerTabCallAction, which receives the state objects so it reads current values and can set the
 * error, loading and last-dialled states. prefilledNumber replaces the entry whenever it changes
 * to a non-empty value.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DialerTab(navController: NavController, prefilledNumber: String = "", onRefreshBalance: (() -> Unit) -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dsm = remember { DataStoreManager(context) }
    // State objects are kept next to their delegated vars because helpers outside this function
    // need the objects themselves in order to write values back.
    val dialStringState = remember { mutableStateOf("") }
    var dialString by dialStringState
    val lastDialledState = remember { mutableStateOf("") }
    var lastDialled by lastDialledState
    val balance = remember { mutableStateOf("") }
    val balanceKesState = remember { mutableStateOf(0.0) }
    var balanceKes by balanceKesState
    val userInfoFlow = remember(dsm) { dsm.userInfo }
    val userInfo by userInfoFlow.collectAsState(initial = null)
    // False while userInfo is still null at first composition, so the balance card starts in the
    // shilling layout.
    val isDiasporaUser = userInfo?.ratePlan == "diaspora"
    // USD per KES, for showing balances in dollars
    val fxUsdPerKes = 1.0 / userInfo.kesPerUsd()
    val did = remember { mutableStateOf("") }
    val errorMsgState = remember { mutableStateOf("") }
    var errorMsg by errorMsgState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState

    // ── Device contact lookup ────────────────────────────────────────────
    val contactsState = remember { mutableStateOf(emptyList<DeviceContact>()) }
    val contacts by contactsState
    // Contacts load only when READ_CONTACTS is already granted; nothing here asks for it, and
    // without it the contact list stays empty, so no names appear for recents or the typed number.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            withContext(Dispatchers.IO) {
                loadContacts(context, contactsState)
            }
        }
    }

    var recentChips by remember { mutableStateOf(emptyList<RecentChip>()) }
    // Reruns when contacts arrive, so recent chips pick up names, and when the prefilled or
    // last-dialled number changes, so a new call shows up in the list.
    LaunchedEffect(contacts, prefilledNumber, lastDialled) {
        try {
            val resp = withContext(Dispatchers.IO) { fetchCalls(context) }
            if (resp.isSuccessful) {
                // Keeps outbound calls only, drops blank and "Unknown" numbers, removes duplicate
                // number strings and keeps the first three in the order fetchCalls returns them.
                recentChips = (resp.body()?.data ?: emptyList<CallRecord>())
                    .filter { it.direction.lowercase() == "outbound" }
                    .map { it.number }
                    .filter { it.isNotBlank() && it != "Unknown" }
                    .distinct()
                    .take(3)
                    .map { num ->
                        val last9 = num.filter { it.isDigit() }.takeLast(9)
                        // Names are matched on the last nine digits, so "0712345678" and a contact
                        // saved as "+254 712 345 678" are treated as the same line; the first
                        // matching contact wins.
                        val name = contacts.firstOrNull {
                            it.number.filter { c -> c.isDigit() }.endsWith(last9)
                        }?.name
                        RecentChip(num, name)
                    }
            }
        } catch (e: Exception) {
            // On failure the previous chips stay on screen.
            Log.w(TAG, "recents fetch failed: ${e.message}")
        }
    }

    // Recomputed only when the entry or the contact list changes; fewer than nine digits gives no
    // match, so a name appears once the ninth digit is typed.
    val matchedContact = remember(dialString, contacts) {
        // *-prefixed entries are never matched against phone contacts.
        if (dialString.startsWith("*")) null
        else {
            val last9 = dialString.filter { it.isDigit() }.takeLast(9)
            if (last9.length < 9) null
            else contacts.firstOrNull {
                it.number.filter { c -> c.isDigit() }.endsWith(last9)
            }
        }
    }

    LaunchedEffect(prefilledNumber) {
        // An empty prefilled number leaves whatever is already typed.
        if (prefilledNumber.isNotEmpty()) dialString = prefilledNumber
    }

    // Load persisted last-dialled number on open
    LaunchedEffect(Unit) {
        // A missing stored value becomes an empty string, and setting it also triggers the recents
        // effect, which is keyed on lastDialled.
        lastDialled = withContext(Dispatchers.IO) { readLastDialled(dsm) } ?: ""
    }

    // Load rates when plan is known or home rate updates
    LaunchedEffect(userInfo?.ratePlan, userInfo?.homeRateKes) {
        // Only a positive home rate from the profile replaces the cached one used by the local
        // Kenyan rules.
        val hr = userInfo?.homeRateKes
        if (hr != null && hr > 0.0) RateCache.homeRateKes = hr
        val plan = userInfo?.ratePlan ?: "kenyan"
        // The card is fetched only when the cache is empty or belongs to another plan; a null
        // profile counts as the "kenyan" plan.
        if (RateCache.rates.isEmpty() || RateCache.plan != plan) {
            try {
                val resp = withContext(Dispatchers.IO) { fetchRates(context) }
                if (resp.isSuccessful) {
                    val body = resp.body()
                    RateCache.rates = body?.data ?: emptyList()
                    RateCache.defaultRow = body?.default
                    // The plan is recorded only after a successful fetch, so a failed fetch leaves
                    // the old plan and the next change of these keys tries again.
                    RateCache.plan = plan
                }
            } catch (e: Exception) {
                Log.w(TAG, "rates fetch failed: ${e.message}")
            }
        }
    }

    // Runs once on first composition; later balance updates come from pull-to-refresh.
    LaunchedEffect(Unit) { loadBalance(scope, dsm, did, context, balanceKesState, balance) }

    val refreshing = remember { mutableStateOf(false) }
    var nairobiTime by remember { mutableStateOf(formatNairobiTime()) }
    LaunchedEffect(Unit) {
        // Refreshes every sixty seconds counted from first composition, not on minute boundaries,
        // so the shown time can lag the real one by up to a minute; the loop ends when the effect
        // is cancelled.
        while (true) { nairobiTime = formatNairobiTime(); delay(60_000) }
    }

    // Origin country flag from the network country ISO, falling back to the locale.
    val homeCountryFlag = remember {
        // Any exception here yields an empty flag, which hides the origin hint.
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // The network country code is used when present, otherwise the locale's country; an
            // empty code produces no flag.
            val iso = (tm?.networkCountryIso ?: Locale.getDefault().country).uppercase()
            countryFlagFromIso(iso)
        } catch (e: Throwable) { "" }
    }

    // The box's content lambda receives the height left for the dialer, which drives every size
    // decision below.
    PullToRefreshBox(refreshing = refreshing.value, onRefresh = { refreshAll(scope, refreshing, dsm, did, context, balanceKesState, balance) }) { availableHeight ->
        val isCompact = availableHeight < 680.dp
        val keySpacing = if (isCompact) 3.dp else 6.dp
        val callButtonSize = 64.dp
        // Height left for four key rows after the call button, 40dp of spacing
        // and the card (~250dp); width gives three keys across the padded content.
        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        // With 700dp available and normal spacing of 6dp: (700 − 64 − 40 − 250) / 4 − 12 = 74.5dp
        // per key.
        val keySizeByV = (availableHeight - callButtonSize - 40.dp - 250.dp) / 4 - keySpacing * 2
        // Keys must fit 3-wide — capped at 84dp, floored at 56dp
        // 32dp of horizontal padding, 12dp of margin per key
        val keySizeByW = (screenWidth - 32.dp) / 3 - 12.dp
        // At 360dp width the width limit is (360 − 32) / 3 − 12 ≈ 97.3dp, so a 700dp height gives
        // keys of 74.5dp; at 600dp height spacing drops to 3dp, the height limit becomes 55.5dp
        // and the floor raises it to 56dp.
        val keySize = minOf(keySizeByV, keySizeByW, 84.dp).coerceAtLeast(56.dp)
        // A 74.5dp key gets 28sp digits; the 56dp key from a 600dp screen gets 22sp and no
        // letters.
        val keyFontSize = when {
            keySize >= 74.dp -> 28.sp
            keySize >= 64.dp -> 24.sp
            else -> 22.sp
        }
        // Suppress letters on shrunken keys — prevents clipping on dense layouts
        val showLetters = keySize >= 64.dp
        // Suppress recents when vertically compressed
        val showRecents = availableHeight >= 640.dp

        // The upper section takes the space left above the keypad and scrolls
        // when its content doesn't fit.
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {

            // Weight 1 gives this column whatever height the keypad, call button and spacers
            // leave; its scroll state is remembered so position survives recomposition.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally) {

            // Origin-country hint, shown when calling from outside Kenya.
            if (homeCountryFlag.isNotEmpty() && homeCountryFlag != "🇰🇪") {
                // Shown only when the origin flag exists and differs from the Kenyan one.
                Text(
                    text     = "Calling 🇰🇪 from $homeCountryFlag",
                    color    = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.align(Alignment.Start).padding(start = 4.dp, bottom = 2.dp)
                )
            }
            // Time and low-balance note appear only while nothing is typed.
            if (dialString.isEmpty()) {
                Text("It's $nairobiTime in Nairobi",
                    color = MaterialTheme.colorScheme.outline, fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.Start).padding(start = 4.dp, bottom = 8.dp))
                // Inline low-balance note — only when balance is uncomfortably low
                if (balanceKes in 0.01..49.99) {
                    // The range excludes zero, so an unloaded or empty balance shows no note;
                    // tapping opens the "wallet" route.
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = SatasColors.warningBg,
                        onClick = { navController.navigate("wallet") }
                    ) {
                        Text(
                            "⚠️ Low balance — calls will be blocked. Tap to top up.",
                            color = SatasColors.warning,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                }

            }

            // Balance card
            Surface(modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceVariant, tonalElevation = 2.dp) {
                Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("MY BALANCE",
                        color = MaterialTheme.colorScheme.outline, fontSize = 12.sp,
                        fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
                    Spacer(Modifier.height(4.dp))
                    // The diaspora branch shows a value even at zero, unlike the shilling branch,
                    // which shows a placeholder.
                    if (isDiasporaUser) {
                        // Balance rendered in USD with the KES amount underneath.
                        val bal = balanceKes
                        // A balance of 1300.0 KES with a kesPerUsd of 130.0 shows "$10.00"; zero
                        // or negative balances show "$0.00".
                        val balanceUsd = if (bal > 0) (bal * fxUsdPerKes) else 0.0
                        Text("\$%.2f".format(balanceUsd),
                            color = SatasColors.success, fontSize = 36.sp,
                            fontWeight = FontWeight.Light)
                        Text("≈KES ${"%.0f".format(bal)}",
                            color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                    } else if (balanceKes > 0) {
                        // Rounded to whole shillings, so 123.6 shows as "KSh 124".
                        Text(
                            "KSh ${"%.0f".format(balanceKes)}",
                            color = SatasColors.success, fontSize = 36.sp, fontWeight = FontWeight.Light
                        )
                    } else {
                        // Also shown before the first balance arrives, since balanceKes starts at
                        // 0.0.
                        Text("KSh ...", color = MaterialTheme.colorScheme.outline, fontSize = 36.sp, fontWeight = FontWeight.Light)
                    }
                }
            }

            // Carrier and rate preview for the number being dialled.
            if (dialString.length >= 3) {
                // The three-character threshold counts every typed character, including * and #,
                // not only digits.
                val digits = dialString.filter { it.isDigit() }
                val canon = when {
                    digits.startsWith("0") && digits.length == 10 -> "254" + digits.substring(1)
                    digits.startsWith("254") -> digits
                    digits.startsWith("7") && digits.length == 9 -> "254" + digits
                    else -> digits
                }
                // lookupCarrier derives its own canonical form from the raw entry; the local canon
                // here feeds only the flag.
                val carrier = lookupCarrier(dialString)
                val iso     = isoFor(canon)
                // Unknown means the lookup ended on a result named "International" while digits
                // were present, for example from DEFAULT_CARRIER.
                val isUnknown = carrier.displayName == "International" && canon.isNotEmpty()
                // Affordability is one minute at the carrier rate: a balance of 20.0 against a
                // rate of 35.0 is false.
                val canAffordOneMin = balanceKes >= carrier.ratePerMinKes
                // The background prefers the unknown warning over the low-balance danger colours.
                val (bg, fg) = when {
                    isUnknown      -> SatasColors.warningBg to SatasColors.warning
                    !canAffordOneMin -> SatasColors.dangerBg to SatasColors.danger
                    else           -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurface
                }
                Spacer(Modifier.height(10.dp))
                Surface(shape = RoundedCornerShape(50), color = bg) {
                    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // isoFor gives "·" for unlisted prefixes, and a one-character code yields
                        // no flag, so the chip then starts with the carrier name.
                        val flag = countryFlagFromIso(iso)
                        if (flag.isNotEmpty()) {
                            Text(flag, fontSize = 12.sp)
                            Spacer(Modifier.width(4.dp))
                        }
                        Text(carrier.displayName, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(6.dp))
                        val chipRate = carrier.ratePerMinKes
                        // The rate is interpolated as a raw Double, so 35.0 shows as "KSh
                        // 35.0/min".
                        val chipLabel = "KSh $chipRate/min"
                        // The text colour uses the reverse order of the background, so an unknown
                        // and unaffordable destination gets danger text on a warning background.
                        val chipFg = when {
                            !canAffordOneMin -> SatasColors.danger
                            isUnknown        -> SatasColors.warning
                            else             -> fg
                        }
                        Text(chipLabel, color = chipFg, fontSize = 12.sp,
                            fontWeight = FontWeight.Medium)
                    }
                }
            }

            Spacer(modifier = Modifier.height(if (isCompact) 8.dp else 20.dp))

            val mc = matchedContact
            if (mc != null) {
                // The contact's saved number, not the typed one, chooses the dot colour.
                val contactCarrier = lookupCarrier(mc.number)
                Column(
                    modifier = Modifier.padding(start = 8.dp, bottom = 4.dp).align(Alignment.Start),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        mc.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Carrier-coloured dot before the number
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            modifier = Modifier.size(6.dp),
                            shape = CircleShape,
                            color = contactCarrier.brandColor
                        ) {}
                        Spacer(Modifier.width(6.dp))
                        Text(
                            mc.number,
                            color = MaterialTheme.colorScheme.outline,
                            fontSize = 13.sp
                        )
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // A matched contact shrinks and dims the number, since the name above takes the
                // lead; long entries over twelve characters drop to 28sp.
                val dialFontSize = when {
                    mc != null -> 22.sp
                    dialString.length > 12 -> 28.sp
                    else -> 36.sp
                }
                val dialColor = if (mc != null) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface
                // Entries holding anything other than digits or '+' are shown as typed.
                val displayText = when {
                    dialString.isEmpty() -> ""
                    // Entries with * or # bypass formatKenyanDial and show exactly as typed.
                    dialString.any { !it.isDigit() && it != '+' } -> dialString
                    else -> formatKenyanDial(dialString)
                }
                Text(
                    text = displayText,
                    color = dialColor,
                    fontSize = dialFontSize,
                    fontWeight = FontWeight.Light,
                    modifier = Modifier.weight(1f),
                    // Single line, ellipsised.
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (dialString.isNotEmpty()) {
                    // Removes the last stored character; display spaces are never stored, so each
                    // press removes one typed key.
                    IconButton(onClick = { dialString = dialString.dropLast(1) }) {
                        Icon(Icons.AutoMirrored.Filled.Backspace, "Delete", tint = MaterialTheme.colorScheme.outline, modifier = Modifier.size(24.dp))
                    }
                }
            }

            // errorMsgState is written only by the call action, which receives it below.
            if (errorMsg.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(errorMsg, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }

            Spacer(modifier = Modifier.height(if (isCompact) 6.dp else 16.dp))

            // Recents show only on tall screens while nothing is typed.
            if (showRecents && recentChips.isNotEmpty() && dialString.isEmpty()) {
                Text("RECENT", color = MaterialTheme.colorScheme.outline, fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp,
                    modifier = Modifier.align(Alignment.Start).padding(start = 8.dp, bottom = 6.dp))
                LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A tap stores the number as last dialled and updates lastDialled, which
                    // reruns the recents effect; the dial entry itself is left unchanged.
                    items(recentChips) { chip ->
                        Surface(
                            onClick = {
                                scope.launch { withContext(Dispatchers.IO) { dsm.saveLastDialled(chip.number) } }
                                lastDialled = chip.number
                            },
                            shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant
                        ) { Text(chip.label, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }
                    }
                }
            }
            }  // end hero scroll Column

            Spacer(Modifier.height(if (isCompact) 4.dp else 8.dp))
            // Row-major keypad layout; each string is both the label and the text appended to the
            // entry.
            val keys = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("*","0","#"))
            // Haptic tick on every keystroke
            val view = LocalView.current
            keys.forEach { row ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = keySpacing),
                    horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // With combinedClickable a long press fires onLongClick instead of onClick, so
                    // a long press on 0 appends only "+"; other keys get no long-press handler.
                    row.forEach { key ->
                        Surface(
                            // Long-press 0 -> emit + (international dial prefix)
                            modifier = Modifier.size(keySize).combinedClickable(
                                onClick = {
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    dialString += key
                                },
                                onLongClick = if (key == "0") {
                                    { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); dialString += "+" }
                                } else null
                            ),
                            shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                Text(
                                    key, color = MaterialTheme.colorScheme.onSurface, fontSize = keyFontSize, fontWeight = FontWeight.Medium)
                                if (showLetters) {
                                    // Same sub-labels as KEYPAD_LETTERS, kept inline.
                                    val letters = when (key) {
                                        "2"->"ABC"; "3"->"DEF"; "4"->"GHI"; "5"->"JKL"; "6"->"MNO"; "7"->"PQRS"; "8"->"TUV"; "9"->"WXYZ"; "0"->"+"; else->""
                                    }
                                    // The offset places the letters below the centred digit.
                                    if (letters.isNotEmpty()) Text(letters, color = MaterialTheme.colorScheme.outline, fontSize = 9.sp, modifier = Modifier.offset(y = 16.dp))
                                }
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(if (isCompact) 6.dp else 16.dp))

            // Greyed while the call action has marked loading.
            val callBtnColor = when {
                isLoading -> MaterialTheme.colorScheme.outline
                else -> SatasColors.success
            }
            // The states themselves are passed, so the handler reads dialString when the button is
            // tapped rather than the value captured at composition.
            FloatingActionButton(onClick = DialerTabCallAction(navController, isDiasporaUser, scope, dialStringState, lastDialledState, errorMsgState, dsm, isLoadingState, context, did, balanceKesState, balance),
                modifier = Modifier.size(callButtonSize),
                shape = CircleShape,
                containerColor = callBtnColor,
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)) {
                // The spinner replaces the call icon for as long as isLoadingState is true.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onPrimaryContainer, strokeWidth = 2.dp)
                } else Icon(Icons.Filled.Call, contentDescription = "Call")
            }
            Spacer(Modifier.height(if (isCompact) 4.dp else 12.dp))
        }
    }
}

private const val TAG = "DialerTab"

// ── Top-level getters/setters ─────────────────────────────────────────────────

private inline var MutableState<String>.dialString: String
    get() = value
    set(v) { value = v }

/**
 * These extension properties read and write a state's value under a readable name. They are
 * declared on MutableState of a type, not on one object, so on any MutableState<String> the names
 * dialString, lastDialled, balance, did, errorMsg and nairobiTimeStr all reach the same value.
 */
private inline var MutableState<String>.lastDialled: String
    get() = value
    set(v) { value = v }

private inline var MutableState<String>.balance: String
    get() = value
    set(v) { value = v }

private inline var MutableState<Double>.balanceKes: Double
    get() = value
    set(v) { value = v }

/**
 * Read-only, since State exposes no setter.
 */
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

internal fun loadBalance(
    scope: CoroutineScope,
    dsm: DataStoreManager,
    didState: MutableState<String>,
    context: Context,
    balanceKesState: MutableState<Double>,
    balanceState: MutableState<String>,
) {
    // Launches the work and returns at once, so callers cannot wait for the balance. The user
    // profile is fetched before the balance, which sets didState first.
    scope.launch {
        try {
            val user = withContext(Dispatchers.IO) { fetchUserInfo(dsm) }
            // A missing profile or DID leaves an empty string.
            didState.did = user?.did ?: ""
            val resp = withContext(Dispatchers.IO) { fetchBalance(context) }
            // A non-successful response leaves both balance states unchanged; a successful one
            // with no body records 0.0.
            if (resp.isSuccessful) {
                val amount = resp.body()?.amount ?: 0.0
                balanceKesState.balanceKes = amount
                balanceState.balance = "KES ${"%.2f".format(amount)}"
            }
        } catch (e: Exception) {
            Log.w(TAG, "loadBalance failed", e)
            // Only the text balance is reset on an exception; balanceKesState keeps its last
            // value, so the card, which reads balanceKes, still shows the old amount.
            balanceState.balance = "KES 0.00"
        }
    }
}

// ── Pull-to-refresh ───────────────────────────────────────────────────────────

private inline var MutableState<Boolean>.refreshing: Boolean
    get() = value
    set(v) { value = v }

/**
 * Drives the pull-to-refresh indicator around a balance reload and a registration refresh.
 */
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
        // loadBalance starts its own coroutine and does not suspend, so the indicator's time does
        // not depend on when the balance arrives.
        loadBalance(scope, dsm, didState, context, balanceKesState, balanceState)
        // Any error from the registration refresh is swallowed so the indicator is always cleared.
        try { LinphoneManager.refreshRegistrations() } catch (e: Throwable) {}
        // Keeps the indicator visible for a fixed 800ms.
        delay(800)
        refreshing.refreshing = false
    }
}

// ── Nairobi time ──────────────────────────────────────────────────────────────

private inline var MutableState<String>.nairobiTimeStr: String
    get() = value
    set(v) { value = v }

/**
 * 14:05 in Nairobi gives "2:05 PM", with the AM/PM marker from the default locale; any failure
 * gives an empty string, which leaves "It's  in Nairobi".
 */
private fun formatNairobiTime(): String = runCatching {
    val fmt = DateTimeFormatter.ofPattern("h:mm a")
    ZonedDateTime.now(ZoneId.of("Africa/Nairobi")).format(fmt)
}.getOrDefault("")

/**
 * Maps a canonical number to a flag by country prefix, using the same prefix rules as isoFor.
 */
private fun flagFor(canon: String): String {
    // Flag emoji (regional indicator pair) for the known E.164 prefixes;
    // empty for anything else.
    fun flag(iso: String): String {
        // 'A' plus the offset of the letter from 'A' is the letter itself, so a and b are the two
        // characters of iso.
        val a = 'A' + (iso[0] - 'A')
        val b = 'A' + (iso[1] - 'A')
        return String(Character.toChars(0x1F1E6 + (a - 'A'))) +
            String(Character.toChars(0x1F1E6 + (b - 'A')))
    }
    // The three-digit African prefixes are tested before "27", "44" and "1", so each number takes
    // its most specific listed prefix.
    return when {
        canon.startsWith("254") -> flag("KE")
        canon.startsWith("256") -> flag("UG")
        canon.startsWith("255") -> flag("TZ")
        canon.startsWith("250") -> flag("RW")
        canon.startsWith("27")  -> flag("ZA")
        canon.startsWith("44")  -> flag("GB")
        // A leading 1 counts only with at least eleven digits, so short entries starting with 1
        // give no flag.
        canon.startsWith("1") && canon.length >= 11 -> flag("US")
        else -> ""
    }
}

/**
 * Two-letter code for the listed prefixes, "·" for any other non-empty number and "" for an empty
 * one.
 */
internal fun isoFor(canon: String): String = when {
    canon.startsWith("254") -> "KE"
    canon.startsWith("256") -> "UG"
    canon.startsWith("255") -> "TZ"
    canon.startsWith("250") -> "RW"
    canon.startsWith("27")  -> "ZA"
    canon.startsWith("44")  -> "GB"
    canon.startsWith("1") && canon.length >= 11 -> "US"
    canon.isNotEmpty() -> "·"
    else -> ""
}

/**
 * Round badge showing a country code in white bold text on the given colour.
 */
@Composable
private fun CountryBadge(iso: String, bg: Color, size: Dp = 22.dp) {
    // An empty code draws nothing at all.
    if (iso.isEmpty()) return
    // Shows the ISO code in a coloured round badge; two-letter codes get a smaller font.
    Surface(
        modifier = Modifier.size(size),
        shape = CircleShape,
        color = bg,
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            // At the default 22dp size a two-letter code uses 22 × 0.42 ≈ 9.2sp and other codes 22
            // × 0.55 = 12.1sp.
            Text(
                text = iso,
                color = Color.White,
                fontSize = (size.value * (if (iso.length == 2) 0.42f else 0.55f)).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.2.sp
            )
        }
    }
}

/**
 * Builds a flag from two regional indicator symbols; anything other than exactly two characters
 * gives an empty string, which callers use to hide the flag.
 */
private fun countryFlagFromIso(iso: String): String {
    if (iso.length != 2) return ""
    // Each letter's offset from 'A' is added to the first regional indicator, so "KE" becomes the
    // indicators for K and E; the letters must already be uppercase, which the caller above
    // ensures by uppercasing.
    val c1 = Character.codePointAt(iso, 0) - 'A'.code + 0x1F1E6
    val c2 = Character.codePointAt(iso, 1) - 'A'.code + 0x1F1E6
    return String(Character.toChars(c1)) + String(Character.toChars(c2))
}
