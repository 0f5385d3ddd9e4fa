package ke.co.satas.call.screens

import androidx.compose.ui.graphics.Color

internal val KEYPAD_LETTERS: Map<String, String> = mapOf(
    "1" to "", "2" to "ABC", "3" to "DEF",
    "4" to "GHI", "5" to "JKL", "6" to "MNO",
    "7" to "PQRS", "8" to "TUV", "9" to "WXYZ",
    "*" to "", "0" to "+", "#" to "",
)

private val DEFAULT_CARRIER = CarrierInfo("International", 35.0, Color(0xFF6B7280))

private fun formatKenyanDial(raw: String): String {
    if (raw.isEmpty()) return raw
    val digits = raw.filter { it.isDigit() }
    val hasPlus = raw.startsWith("+")

    if (digits.startsWith("254") && digits.length >= 4) {
        // Only this branch keeps "+". For example, "+254712345678" becomes "+254 712 345 678".
        val prefix = if (hasPlus || raw.startsWith("+")) "+254" else "254"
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
    // Local numbers group as 4-3-rest, so "0712345678" becomes "0712 345 678". Shorter input is
    // returned unchanged.
    if (digits.startsWith("0") && digits.length >= 5) {
        return buildString {
            append(digits.take(4))
            if (digits.length > 4) { append(' '); append(digits.drop(4).take(3)) }
            if (digits.length > 7) { append(' '); append(digits.drop(7)) }
        }
    }
    return raw
}

/**
 * Diaspora prices divide by the exchange rate. For example, 7 KES at 140 KES/USD gives
 * "$0.05/min".
 */
fun formatPerMin(kes: Double, diaspora: Boolean, kesPerUsd: Double): String =
    if (diaspora) "$" + "%.2f".format(kes / kesPerUsd) + "/min"
    else "KES " + "%.2f".format(kes) + "/min"

// Parses "#RRGGBB" / "#AARRGGBB"; a missing or malformed value falls back to grey.
private fun parseHex(c: String?): Color {
    if (c == null) return Color(0xFF6B7280)
    return try {
        val v = c.removePrefix("#")
        // A six-digit value gets an opaque FF alpha, so "#22C55E" becomes 0xFF22C55E.
        Color((if (v.length == 6) "FF$v" else v).toLong(16))
    } catch (_: Throwable) { Color(0xFF6B7280) }
}

private fun fallbackCarrier(canon: String): CarrierInfo = when {
    Regex("""^254(7(0[0-9]|1[0-9]|2[0-9]|4[0-9]|5[7-9]|9[0-9])|11[0-5])\d*""").matches(canon) ->
        CarrierInfo("Safaricom Kenya", RateCache.homeRateKes, Color(0xFF22C55E))
    Regex("""^254(7(3[0-9]|5[0-6]|6[0-8]|8[0-9])|10[0-2])\d*""").matches(canon) ->
        CarrierInfo("Airtel Kenya", RateCache.homeRateKes, Color(0xFFDC2626))
    Regex("""^254(77[0-9])\d*""").matches(canon) ->
        CarrierInfo("Telkom Kenya", RateCache.homeRateKes, Color(0xFF0EA5E9))
    // This generic Kenyan match must stay after the operator patterns, or it would catch every
    // number.
    canon.startsWith("254") -> CarrierInfo("Kenya", RateCache.homeRateKes, Color(0xFF6B7280))
    else -> DEFAULT_CARRIER
}

internal fun lookupCarrier(rawPhone: String): CarrierInfo {
    val digits = rawPhone.filter { it.isDigit() }
    if (digits.isEmpty()) return DEFAULT_CARRIER
    val canon = when {
        // Local and bare forms become the same international key: "0712345678" and "712345678"
        // both become "254712345678".
        digits.startsWith("0") && digits.length == 10 -> "254${digits.drop(1)}"
        !digits.startsWith("254") && digits.startsWith("7") && digits.length == 9 -> "254$digits"
        else -> digits
    }
    // 1. Prefer the cached rate card (longest matching prefix, then its default row).
    val rates = RateCache.rates
    if (rates.isNotEmpty()) {
        // Longest prefix wins, so a "2547" row beats a "254" row. With no matching row and no
        // default row, the heuristics below decide.
        val match = rates.sortedByDescending { it.prefix.length }
            .firstOrNull { canon.startsWith(it.prefix) }
            ?: RateCache.defaultRow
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
 * Empty segments from repeated spaces are skipped. "new contact" gives "NC".
 */
internal fun avatarInitials(name: String): String =
    name.split(" ").mapNotNull { it.firstOrNull()?.uppercase() }.take(2).joinToString("")
