package ke.co.satas.call.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun flagFor(canon: String): String {
    // Flag emoji (regional indicator pair) for the known E.164 prefixes;
    // empty for anything else.
    fun flag(iso: String): String {
        // Offsets each uppercase letter from 'A' into the regional indicator block; "KE" gives
        // 0x1F1F0 and 0x1F1EA.
        val a = 'A' + (iso[0] - 'A')
        val b = 'A' + (iso[1] - 'A')
        return String(Character.toChars(0x1F1E6 + (a - 'A'))) +
            String(Character.toChars(0x1F1E6 + (b - 'A')))
    }
    return when {
        canon.startsWith("254") -> flag("KE")
        canon.startsWith("256") -> flag("UG")
        canon.startsWith("255") -> flag("TZ")
        canon.startsWith("250") -> flag("RW")
        canon.startsWith("27")  -> flag("ZA")
        canon.startsWith("44")  -> flag("GB")
        // A leading "1" counts as US only with at least 11 digits, so shorter numbers starting
        // with 1 get no flag.
        canon.startsWith("1") && canon.length >= 11 -> flag("US")
        else -> ""
    }
}

internal fun isoFor(canon: String): String = when {
    canon.startsWith("254") -> "KE"
    canon.startsWith("256") -> "UG"
    canon.startsWith("255") -> "TZ"
    canon.startsWith("250") -> "RW"
    canon.startsWith("27")  -> "ZA"
    canon.startsWith("44")  -> "GB"
    canon.startsWith("1") && canon.length >= 11 -> "US"
    // Unknown but non-empty numbers get a dot so a badge still shows; empty input stays empty.
    canon.isNotEmpty() -> "·"
    else -> ""
}

@Composable
private fun CountryBadge(iso: String, bg: Color, size: Dp = 22.dp) {
    // Nothing is drawn for an empty code.
    if (iso.isEmpty()) return
    // Shows the ISO code in a coloured round badge; two-letter codes get a smaller font.
    Surface(
        modifier = Modifier.size(size),
        shape = CircleShape,
        color = bg,
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            // At 22dp, two letters get 9.24sp and other lengths 12.1sp.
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

private fun countryFlagFromIso(iso: String): String {
    // Only exact two-character codes map, so "·" yields no flag.
    if (iso.length != 2) return ""
    val c1 = Character.codePointAt(iso, 0) - 'A'.code + 0x1F1E6
    val c2 = Character.codePointAt(iso, 1) - 'A'.code + 0x1F1E6
    return String(Character.toChars(c1)) + String(Character.toChars(c2))
}
