package ke.co.satas.call.screens

import androidx.navigation.NavOptionsBuilder

// ── Pop back to the login screen, keeping it on the stack ────────────────────
val otpPopUpToLogin: NavOptionsBuilder.() -> Unit = {
    popUpTo("login") { inclusive = false }
}
