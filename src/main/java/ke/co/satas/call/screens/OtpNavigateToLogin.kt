package ke.co.satas.call.screens

import androidx.navigation.NavOptionsBuilder

// ── Clear the back stack up to and including the login screen ────────────────
val otpNavigateToLogin: NavOptionsBuilder.() -> Unit = {
    popUpTo("login") { inclusive = true }
    launchSingleTop = true
}
