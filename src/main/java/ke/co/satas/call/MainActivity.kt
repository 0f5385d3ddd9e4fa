package ke.co.satas.call

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ke.co.satas.call.screens.AnnouncementsScreen
import ke.co.satas.call.screens.BillingHistoryScreen
import ke.co.satas.call.screens.IncomingCallScreen
import ke.co.satas.call.screens.InCallScreen
import ke.co.satas.call.screens.LoginScreen
import ke.co.satas.call.screens.MainScreen
import ke.co.satas.call.screens.OtpScreen
import ke.co.satas.call.screens.ProfileScreen
import ke.co.satas.call.screens.RecordingsScreen
import ke.co.satas.call.screens.SetPasswordScreen
import ke.co.satas.call.screens.SignupScreen
import ke.co.satas.call.screens.SplashScreen
import ke.co.satas.call.screens.VoicemailsScreen
import ke.co.satas.call.screens.WalletTab

/**
 * The app's only activity. Launch extras: "pending_incoming_call" (caller to show on the incoming
 * screen) and "open_route" (a route to open, e.g. "wallet"); both also arrive through onNewIntent.
 */
class MainActivity : ComponentActivity() {

    private var pendingIncoming by mutableStateOf<String?>(null)
    private var openRoute by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readExtras(intent)
        val wanted = mutableListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        // Cleared once handled, so that a later intent with the same extra opens its screen again.
        setContent { MaterialTheme { SatasNavHost(pendingIncoming, openRoute) { pendingIncoming = null; openRoute = null } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readExtras(intent)
    }

    private fun readExtras(intent: Intent) {
        pendingIncoming = intent.getStringExtra("pending_incoming_call")
        openRoute = intent.getStringExtra("open_route")
    }
}

/**
 * Compose navigation host with all app screens.
 */
@Composable
fun SatasNavHost(pendingIncoming: String? = null, openRoute: String? = null, onLaunchExtrasHandled: () -> Unit = {}) {
    val navController = rememberNavController()
    // Remembered so every recomposition posts to the same main-thread Handler.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Open the incoming-call screen for a number handed in at launch
    LaunchedEffect(pendingIncoming) {
        // Reruns whenever pendingIncoming changes. Null or empty means no launch call, so nothing
        // is opened.
        if (!pendingIncoming.isNullOrEmpty()) {
            navController.navigate("incoming/$pendingIncoming") {
                // Removes splash from the back stack so Back from the incoming screen doesn't
                // return to it. This relies on "splash" being the start destination.
                popUpTo("splash") { inclusive = true }
            }
            onLaunchExtrasHandled()
        }
    }

    // Open a route handed in at launch (the low-balance notification opens "wallet")
    LaunchedEffect(openRoute) {
        if (!openRoute.isNullOrEmpty()) {
            navController.navigate(openRoute) { popUpTo("splash") { inclusive = true } }
            onLaunchExtrasHandled()
        }
    }

    // Global incoming call listener — navigates to the incoming call screen
    // and also catches a call that arrived before the nav graph was live.
    DisposableEffect(Unit) {
        LinphoneManager.onIncomingCall = { number ->
            // Post to the main thread so navigation is always on the UI thread
            mainHandler.post {
                // A null route means the NavHost has no destination yet, so the call is dropped
                // here. The startsWith checks match the route patterns such as "incall/{number}",
                // not the filled-in paths.
                val currentRoute = navController.currentBackStackEntry?.destination?.route
                // Don't navigate away from a call screen that is already showing
                if (currentRoute != null &&
                    !currentRoute.startsWith("incall") &&
                    !currentRoute.startsWith("incoming")
                ) {
                    // An empty number would leave an empty path segment that can't match
                    // "incoming/{number}", so "Unknown" fills it.
                    navController.navigate("incoming/${number.ifEmpty { "Unknown" }}")
                }
            }
        }

        // Catch a call that arrived (and is still present) before this composable was mounted
        val pending = LinphoneManager.getActiveCallNumberAndState()
        if (pending != null) {
            // navRoute is the route prefix chosen from the call's current state, so an answered
            // call can open the in-call screen instead of the incoming one.
            val (number, navRoute) = pending
            mainHandler.post {
                val currentRoute = navController.currentBackStackEntry?.destination?.route
                if (currentRoute != null &&
                    !currentRoute.startsWith("incall") &&
                    !currentRoute.startsWith("incoming")
                ) {
                    // Navigate based on the actual state of the call
                    navController.navigate("$navRoute/${number.ifEmpty { "Unknown" }}")
                }
            }
        }

        onDispose {
            // Cleared on dispose so later calls don't post navigation to a controller that is no
            // longer shown.
            LinphoneManager.onIncomingCall = null
        }
    }

    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") { SplashScreen(navController) }
        composable("login") { LoginScreen(navController) }
        composable("signup") { SignupScreen(navController) }

        composable("set-password/{identifier}/{type}") { backStack ->
            val identifier = backStack.arguments?.getString("identifier") ?: ""
            // Falls back to "phone" when the type argument is absent.
            val type = backStack.arguments?.getString("type") ?: "phone"
            SetPasswordScreen(navController, identifier, type)
        }

        composable("otp/{identifier}/{type}") { backStack ->
            val identifier = backStack.arguments?.getString("identifier") ?: ""
            val type = backStack.arguments?.getString("type") ?: "phone"
            OtpScreen(navController, identifier, type)
        }

        composable("main") { MainScreen(navController) }

        composable("incall/{number}") { backStack ->
            val number = backStack.arguments?.getString("number") ?: ""
            InCallScreen(navController, number)
        }

        composable("incoming/{number}") { backStack ->
            val number = backStack.arguments?.getString("number") ?: "Unknown"
            IncomingCallScreen(navController, number)
        }

        composable("profile") { ProfileScreen(navController) }
        composable("wallet") { WalletTab(navController) }
        composable("billing_history") { BillingHistoryScreen(navController) }
        composable("announcements") { AnnouncementsScreen(navController) }
        composable("voicemails") { VoicemailsScreen(navController) }
        composable("recordings") { RecordingsScreen(navController) }
    }
}
