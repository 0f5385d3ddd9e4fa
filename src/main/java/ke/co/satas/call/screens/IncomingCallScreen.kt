/*
 * Shows the ringing screen for an incoming call. It keeps the display on and over the lock screen,
 * listens for LinphoneManager call states, and leaves either to the in-call route or back. Two
 * DisposableEffects own the window flags and the state listener, and their returned disposables
 * run when the screen leaves composition. hasLeft makes sure a button tap and a state event never
 * both navigate.
 */
package ke.co.satas.call.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.ui.theme.CallScreenFrame
import ke.co.satas.call.ui.theme.RoundCallButton
import ke.co.satas.call.ui.theme.SatasColors
import ke.co.satas.call.ui.theme.showOverLockScreen

@Composable
fun IncomingCallScreen(navController: NavController, number: String) {
    // Set once the screen is left. Answer, Decline and the End, Released and Error events can
    // each leave, and only the first may navigate.
    var hasLeft by remember { mutableStateOf(false) }
    // Null when the context is not a ComponentActivity; the safe calls then skip the window
    // changes.
    val activity = LocalContext.current as? ComponentActivity

    fun leave() {
        if (hasLeft) return
        hasLeft = true
        navController.navigateBack()
    }

    // The in-call screen replaces this one, so Back from it skips ringing
    fun goInCall() {
        if (hasLeft) return
        hasLeft = true
        // popUpTo names the route pattern as registered, with its {number} placeholder, not the
        // filled-in route.
        navController.navigate("incall/$number") { popUpTo("incoming/{number}", PopUpToInclusive) }
    }

    // Ringing shows over the lock screen and wakes the display
    DisposableEffect(Unit) {
        // Keeps the display lit while ringing.
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showOverLockScreen(activity, true, wake = true)
        CallWindowDisposable(activity)
    }

    DisposableEffect(Unit) {
        val handler = { stateName: String, _: String ->
            when (stateName) {
                // Answered elsewhere, e.g. through Telecom (SatasConnection.onAnswer)
                "Connected", "StreamsRunning" -> goInCall()
                // The caller hung up or the call failed before it was answered
                "End", "Released", "Error"    -> leave()
                else                          -> {}
            }
        }
        // Registering inside the effect adds the listener once per entry into composition, not on
        // every recomposition.
        LinphoneManager.addCallStateListener(handler)
        CallStateListenerDisposable(handler)
    }

    CallScreenFrame(number) {
        Text("Incoming…", color = SatasColors.muted, fontSize = 15.sp)

        Spacer(Modifier.weight(1f))

        Row(
            horizontalArrangement = Arrangement.spacedBy(64.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // hangUp runs before leave(). If End arrives during hangUp, the handler leaves first
            // and this leave() returns at the hasLeft check.
            RoundCallButton(
                icon = Icons.Filled.CallEnd,
                label = "Decline",
                color = SatasColors.danger,
                onClick = {
                    LinphoneManager.hangUp()
                    leave()
                }
            )
            // When Connected later arrives for the answered call, goInCall returns at the hasLeft
            // check, so only one in-call entry is pushed.
            RoundCallButton(
                icon = Icons.Filled.Call,
                label = "Answer",
                color = SatasColors.success,
                onClick = {
                    LinphoneManager.answerCall()
                    goInCall()
                }
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}
