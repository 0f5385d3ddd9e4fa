package ke.co.satas.call.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.ui.theme.SatasColors

@Composable
fun MainScreen(navController: NavController) {
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // A plain remember, unlike selectedTab, so a prefilled number is not restored after the state
    // is recreated.
    val prefilledNumber = remember { mutableStateOf("") }

    // ─── SIP Connection State ──────────────────────────────────────
    // null = connecting/unknown, true = registered, false = registration failed
    val sipConnected = remember { mutableStateOf<Boolean?>(LinphoneManager.isRegistered()) }

    // Registration updates may arrive off the main thread, so they are
    // posted through a main-looper handler before touching state.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The Unit key means this runs once while the screen stays composed. Re-reading the
    // registration state here catches any change since the initial value was remembered.
    DisposableEffect(Unit) {
        // Immediately sync current state
        sipConnected.value = LinphoneManager.isRegistered()
        // Subscribe to live state changes
        LinphoneManager.setOnRegistrationStateChanged { registered ->
            mainHandler.post { sipConnected.value = registered }
        }
        onDispose {
        }
    }

    // Animate dot color transitions smoothly
    val dotColor by animateColorAsState(
        targetValue = when (sipConnected.value) {
            true -> MaterialTheme.colorScheme.tertiary
            null -> SatasColors.Warning
            false -> MaterialTheme.colorScheme.error
        },
        animationSpec = tween(durationMillis = 500),
        label = "sipDot"
    )

    // Uses the same three states as the dot colour, so null reads as reconnecting rather than
    // offline.
    val statusLabel = when (sipConnected.value) {
        true -> "Online"
        null -> "Reconnecting…"
        false -> "Offline"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    mainScreenTitle(statusLabel = statusLabel, dotColor = dotColor)
                },
                actions = {
                    mainScreenActions(navController = navController)
                }
            )
        },
        bottomBar = {
            NavigationBar {
                mainScreenNavItems(selectedTab = selectedTab, onTabSelected = { selectedTab = it })
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Only indices 0 to 3 render content. Any other selectedTab leaves the body empty.
            when (selectedTab) {
                0 -> DialerTab(navController = navController, prefilledNumber = prefilledNumber.value)
                // Picking a contact stores the number first, then switches to the dialer tab (0),
                // so the dialer opens with that number already filled in.
                1 -> ContactsTab({ phone: String ->
                    prefilledNumber.value = phone
                    selectedTab = 0
                })
                2 -> RecentsTab(navController = navController)
                3 -> ProfileScreen(navController = navController, isEmbedded = true)
            }
        }
    }
}
