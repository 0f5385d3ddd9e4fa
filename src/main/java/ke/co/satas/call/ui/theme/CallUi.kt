package ke.co.satas.call.ui.theme

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// Names, initials, screen control
// ---------------------------------------------------------------------------

/** Reverse-looks-up [number] in the contacts book; null when unknown/denied. */
fun lookupContactName(context: Context, number: String): String? = runCatching {
    // The number is encoded so characters such as '+' or '#' stay inside one path segment.
    val uri = Uri.withAppendedPath(
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(number),
    )
    // The query can return a null cursor. A missing contacts permission throws, and runCatching
    // turns that into null.
    context.contentResolver
        .query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
}.getOrNull()

/** Two-letter avatar initials from a display name, falling back to the number. */
fun initialsFor(name: String?, number: String): String {
    // A blank name yields no parts, so the number fallback is used.
    val parts = name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
    return when {
        // "Jane Doe" gives "JD".
        parts.size >= 2 -> "${parts[0].first()}${parts[1].first()}".uppercase()
        // "Cher" gives "CH".
        parts.size == 1 -> parts[0].take(2).uppercase()
        else -> number.filter { it.isDigit() }.takeLast(2).ifEmpty { "?" }
    }
}

// ---------------------------------------------------------------------------
// Shared UI pieces
// ---------------------------------------------------------------------------

/** A circular avatar showing [initials]. */
@Composable
fun CallAvatar(initials: String, size: Dp = 104.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .background(SatasColors.avatarBg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = SatasColors.avatarText,
            fontSize = (size.value * 0.30f).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The call screens' frame: the caller's avatar, name and number at the top of a full-screen
 * column, followed by [content].
 */
@Composable
fun CallScreenFrame(number: String, content: @Composable ColumnScope.() -> Unit) {
    val context = LocalContext.current
    // Looked up again only when the number changes. A null result shows the raw number as the
    // title and hides the second number line.
    val callerName = remember(number) { lookupContactName(context, number) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SatasColors.background)
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(16.dp))

            CallAvatar(initialsFor(callerName, number), size = 96.dp)
            Spacer(Modifier.height(20.dp))
            Text((callerName ?: number), color = SatasColors.ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            if (callerName != null) {
                Spacer(Modifier.height(2.dp))
                Text(number, color = SatasColors.muted, fontSize = 14.sp)
            }
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}

/** A round, flat-coloured action button with a label under it. */
@Composable
fun RoundCallButton(
    icon: ImageVector,
    label: String,
    color: Color,
    size: Dp = 76.dp,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(size),
            shape = CircleShape,
            color = color,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The icon is 40% of the button size: 76dp gives 30.4dp.
                Icon(icon, label, Modifier.size(size * 0.40f), Color.White)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = SatasColors.muted, fontSize = 13.sp)
    }
}

/** A pill-shaped secondary button. */
@Composable
fun PillButton(text: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = SatasColors.chip,
    ) {
        Text(
            text, Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = primary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
        )
    }
}

// ---------------------------------------------------------------------------
// Lock-screen / screen-wake helpers (ref-counted)
// ---------------------------------------------------------------------------

private var lockScreenHolders = 0

/**
 * Lets the activity show over the keyguard while any caller holds a request
 * ([show] adds one, otherwise one is released), and turns the screen on when
 * [show] and [wake] are both true. Only when the last holder is released are
 * the flags cleared.
 */
fun showOverLockScreen(activity: Activity?, show: Boolean, wake: Boolean = false) {
    // A null activity returns early and leaves the holder count unchanged.
    if (activity == null) return
    // Clamped so an unmatched release cannot drive the count negative; releasing at 0 stays 0, so
    // the next show still turns the flags on.
    lockScreenHolders = (lockScreenHolders + if (show) 1 else -1).coerceAtLeast(0)
    val on = lockScreenHolders > 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        activity.setShowWhenLocked(on)
        // A release while other holders remain leaves their turn-screen-on setting alone; it is
        // cleared only once the count reaches 0.
        if (show) activity.setTurnScreenOn(wake) else if (!on) activity.setTurnScreenOn(false)
    }
    // While any holder remains, the show-when-locked and keep-screen-on flags are re-added (a
    // leaving call screen clears keep-screen-on before it releases, e.g. ringing handing over to
    // the in-call screen); the turn-on flag is added only for a show that asks to wake.
    if (on) {
        @Suppress("DEPRECATION")
        activity.window.addFlags(
            (if (show && wake) WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON else 0) or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
    } else {
        @Suppress("DEPRECATION")
        activity.window.clearFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
        )
    }
}
