/*
 * Builds the app's main screen: a top bar with the SIP registration status, a bottom navigation
 * bar, and a body that shows one of four tabs chosen by a saved index. Registration state starts
 * from LinphoneManager.isRegistered() and then follows the manager's single
 * onRegistrationStateChanged slot. The screen claims that slot while it is composed and clears it
 * on dispose. Each state change drives both an animated dot color and a text label from
 * sipStatusLabel.
 */
package ke.co.satas.call.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.ui.theme.SatasColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(navController: NavController) {
    // rememberSaveable keeps the tab index across activity recreation, and SelectedTabInitializer
    // supplies its starting value.
    val selectedTab = rememberSaveable<MutableIntState>(init = SelectedTabInitializer)
    // Plain remember, so unlike the tab index this number is lost on recreation; the dialer and
    // contacts tabs both read it.
    val prefilledNumber = remember { mutableStateOf("") }

    // ─── SIP Connection State ──────────────────────────────────────
    // null = connecting/unknown, true = registered, false = registration failed
    val sipConnected = remember { mutableStateOf<Boolean?>(LinphoneManager.isRegistered()) }

    // Registration updates may arrive off the main thread, so they are
    // posted through a main-looper handler before touching state.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Keyed on Unit, so this runs once each time the screen enters composition. The immediate sync
    // catches any change between the first read above and the subscription.
    DisposableEffect(Unit) {
        // Immediately sync current state
        sipConnected.value = LinphoneManager.isRegistered()
        // Subscribe to live state changes
        LinphoneManager.onRegistrationStateChanged = { registered ->
            mainHandler.post { sipConnected.value = registered }
        }
        // The callback is one shared property, so clearing it stops posts into this screen's state
        // after it leaves composition.
        onDispose {
            LinphoneManager.onRegistrationStateChanged = null
        }
    }

    // Animate dot color transitions smoothly
    val dotColor by animateColorAsState(
        targetValue = when (sipConnected.value) {
            // The three states map together with sipStatusLabel: true gives tertiary and "Online",
            // null gives warning and "Reconnecting…", false gives error and "Offline".
            true -> MaterialTheme.colorScheme.tertiary
            null -> SatasColors.warning
            false -> MaterialTheme.colorScheme.error
        },
        animationSpec = tween(durationMillis = 500),
        label = "sipDot"
    )

    // This is recomputed on every recomposition, so the label switches at once while the dot color
    // fades over 500 ms.
    val statusLabel = sipStatusLabel(sipConnected.value)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    mainScreenTitle(statusLabel = statusLabel, dotColor = dotColor)
                },
                actions = {
                    TopBarActionsContent(navController = navController)
                }
            )
        },
        bottomBar = {
            NavigationBar {
                BottomNavigationBarContent(selectedTab = selectedTab)
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Any index outside 0 to 3 leaves the body empty.
            when (selectedTab.intValue) {
                0 -> DialerTab(navController = navController, prefilledNumber = prefilledNumber.value)
                1 -> ContactsTab(prefilledNumberSelected(prefilledNumber, selectedTab))
                2 -> RecentsTab(navController = navController)
                3 -> ProfileScreen(navController = navController, isEmbedded = true)
            }
        }
    }
}

/** The SIP status as the top bar and SipForegroundService's notification word it. */
internal fun sipStatusLabel(registered: Boolean?): String = when (registered) {
    true -> "Online"
    null -> "Reconnecting…"
    false -> "Offline"
}

// App name over the SIP status: a small dot in [dotColor] and [statusLabel].
@Composable
internal fun mainScreenTitle(statusLabel: String, dotColor: Color) {
    Column {
        Text("Satas Call", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An 8 dp circle filled with the animated status color.
            Box(Modifier.size(8.dp).background(dotColor, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text(statusLabel, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
        }
    }
}
