package ke.co.satas.call.screens

import androidx.compose.material3.SnackbarHostState

// Asks the user to sign in again before buying credit.
internal suspend fun showSignInPrompt(snackbarState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed, so call from a coroutine.
    snackbarState.showSnackbar("Please sign in again to buy credit")
}
