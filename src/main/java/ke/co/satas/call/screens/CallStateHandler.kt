/*
 * Turns call state names from a (state, detail) callback into status text on mainHandler, marks
 * the call connected, and navigates back once when the call ends or fails.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

private class CallStateHandler(private val isConnected: MutableState<Boolean>,
                               private val navController: NavController,
                               private val hasNavigatedBack: MutableState<Boolean>,
                               private val callStatus: MutableState<String>) : (String, String) -> Unit {
  override fun invoke(state: String, detail: String) {
    // All state writes and navigation happen inside this posted block.
    mainHandler.post {
      val (statusText, shouldNavigateBack) = when (state) {
        "OutgoingProgress" -> "Calling…" to false
        "OutgoingRinging", "OutgoingEarlyMedia" -> "Ringing…" to false
        "Connected", "StreamsRunning" -> { isConnected.value = true; "Connected" to false }
        "Paused" -> "On hold" to false
        "End", "Released" -> "Ended" to true
        "Error" -> "Failed" to true
        // Unknown states keep the current status text
        else -> callStatus.value to false
      }

      // End and Released can both arrive for one call, so the flag stops a second pop from
      // removing the screen below.
      if (shouldNavigateBack && !hasNavigatedBack.value) {
        hasNavigatedBack.value = true
        navController.navigateBack()
      }
      callStatus.value = statusText
    }
  }
}

/** Pops the current screen, or opens "main" when there is nothing to pop. */
internal fun NavController.navigateBack() {
  // launchSingleTop keeps a second copy of main from being stacked when main is already on top.
  if (!popBackStack()) navigate("main") { launchSingleTop = true }
}
