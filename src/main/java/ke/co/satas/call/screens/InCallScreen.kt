/*
 * Shows the screen for an ongoing call. It copies call states reported by LinphoneManager into
 * local Compose state and shows either a status label or, once connected, a running mm:ss timer,
 * along with mute, speaker, keypad and hang-up controls. On entry it registers a state listener
 * and also applies a snapshot of the current state through the main-thread handler, so a state
 * reached before the screen appeared is still handled. A missing call, an ended or failed call,
 * and the hang-up button all lead to navigateBack, which leaves the screen at most once. While the
 * screen is shown, window flags keep the display on and request showing over the lock screen.
 */
package ke.co.satas.call.screens

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.ui.theme.CallScreenFrame
import ke.co.satas.call.ui.theme.RoundCallButton
import ke.co.satas.call.ui.theme.SatasColors
import ke.co.satas.call.ui.theme.primary
import ke.co.satas.call.ui.theme.showOverLockScreen

/**
 * Handler on the main looper; posting to it runs the snapshot update on the UI thread as a later
 * message, after the effect body has returned.
 */
internal val mainHandler = Handler(Looper.getMainLooper())

@Composable
fun InCallScreen(navController: NavController, number: String) {
    // Seconds since the call connected, advanced only by the timer effect and never reset while
    // this composable stays in composition.
    var duration by remember { mutableIntStateOf(0) }
    var isMuted by remember { mutableStateOf(false) }
    var isSpeaker by remember { mutableStateOf(false) }
    var showDtmf by remember { mutableStateOf(false) }
    var callStatus by remember { mutableStateOf("Calling\u2026") }
    var isConnected by remember { mutableStateOf(false) }
    // Several paths can end the screen (End followed by Released, Error, the hang-up button, a
    // missing call), so this flag lets only the first of them pop the back stack.
    var hasNavigatedBack by remember { mutableStateOf(false) }
    // Null when the context is not a ComponentActivity; the window calls below then do nothing
    // through safe calls, and showOverLockScreen receives the null.
    val activity = LocalContext.current as? ComponentActivity

    // Leaves the screen only once, falling back to "main" when there is nothing to pop
    fun navigateBack() {
        if (hasNavigatedBack) return
        hasNavigatedBack = true
        // popBackStack returns false when there is nothing to pop; navigating to "main" with
        // launchSingleTop then avoids stacking a second copy if it is already on top.
        val popped = navController.popBackStack()
        if (!popped) {
            navController.navigate("main") { launchSingleTop = true }
        }
    }

    // Keyed on Unit, so it runs once on entry, and the returned disposable is disposed when the
    // screen leaves composition.
    DisposableEffect(Unit) {
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showOverLockScreen(activity, true)
        CallWindowDisposable(activity)
    }

    // Register call-state listener and immediately re-sync current state
    DisposableEffect(Unit) {
        // Maps state names to labels; a name not listed keeps the current label. "Connected" or
        // "StreamsRunning" also sets isConnected, and from then on the status line shows the
        // timer, so later labels such as "On hold" are stored but not displayed.
        val handler = { stateName: String, _: String ->
            callStatus = when (stateName) {
                "Connected", "StreamsRunning" -> { isConnected = true; "Connected" }
                "OutgoingProgress"            -> "Calling…"
                "OutgoingRinging"             -> "Ringing…"
                "OutgoingEarlyMedia"          -> "Ringing…"
                "IncomingReceived"            -> "Incoming…"
                "Paused"                      -> "On hold"
                "End", "Released"             -> { navigateBack(); "Ended" }
                "Error"                       -> { navigateBack(); "Failed" }
                else                          -> callStatus
            }
        }
        // A null snapshot means there is no current call, so the screen leaves right away;
        // otherwise the same mapping as the listener is applied to the snapshot.
        val syncedState = LinphoneManager.getCurrentCallStateName()
        if (syncedState == null) {
            mainHandler.post {
                navigateBack()
            }
        } else {
            mainHandler.post {
                callStatus = when (syncedState) {
                    "Connected", "StreamsRunning" -> { isConnected = true; "Connected" }
                    "OutgoingProgress"            -> "Calling…"
                    "OutgoingRinging"             -> "Ringing…"
                    "OutgoingEarlyMedia"          -> "Ringing…"
                    "IncomingReceived"            -> "Incoming…"
                    "Paused"                      -> "On hold"
                    "End", "Released"             -> { navigateBack(); "Ended" }
                    "Error"                       -> { navigateBack(); "Failed" }
                    else                          -> callStatus
                }
            }
        }
        // Added after the snapshot is read; the handler instance is passed to the disposable so
        // the same lambda is tied to the effect's disposal.
        LinphoneManager.addCallStateListener(handler)
        CallStateListenerDisposable(handler)
    }

    // Call duration timer — only runs once connected
    LaunchedEffect(isConnected) {
        // The effect restarts whenever isConnected changes; returning while it is false keeps the
        // timer idle. Once it is true, the loop ticks until the effect is cancelled when the
        // screen leaves composition.
        if (!isConnected) return@LaunchedEffect
        while (true) { delay(1_000L); duration++ }
    }

    // Example: duration 125 gives mins 2 and secs 5, so the line reads "Satas · 02:05". Minutes
    // are not wrapped into hours, so 3725 seconds shows "62:05".
    val mins = duration / 60; val secs = duration % 60
    val statusLine = if (isConnected) "Satas · %02d:%02d".format(mins, secs) else callStatus

    CallScreenFrame(number) {
        Text(
            statusLine,
            color = if (isConnected) SatasColors.body else SatasColors.muted,
            fontSize = 15.sp
        )

        // The weighted spacer takes the free space in the frame, which pushes the keypad and the
        // controls toward the end.
        Spacer(Modifier.weight(1f))

        // Dialpad (toggleable)
        AnimatedVisibility(visible = showDtmf) { DtmfPanel() }

        // ── Call controls row ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The mute state comes from the return value of toggleMute rather than a local flip,
            // so the icon follows what the manager reports.
            CallControlBtn(
                if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                if (isMuted) "Unmute" else "Mute",
                active = isMuted,
                onClick = { isMuted = LinphoneManager.toggleMute() }
            )
            // The speaker state is flipped locally before it is passed to the manager, and the
            // result is never read back.
            CallControlBtn(
                Icons.Filled.VolumeUp,
                "Speaker",
                active = isSpeaker,
                onClick = {
                    isSpeaker = !isSpeaker
                    LinphoneManager.setSpeakerEnabled(isSpeaker)
                }
            )
            CallControlBtn(
                Icons.Filled.Dialpad,
                "Keypad",
                active = showDtmf,
                onClick = { showDtmf = !showDtmf }
            )
        }

        Spacer(Modifier.height(36.dp))

        // Hangs up first and then leaves; a later End or Released callback finds hasNavigatedBack
        // set and does not pop again.
        RoundCallButton(
            icon = Icons.Filled.CallEnd,
            label = "End call",
            color = SatasColors.danger,
            onClick = {
                LinphoneManager.hangUp()
                navigateBack()
            }
        )
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Draws a 60dp circular button with its label underneath. When active it uses the primary fill and
 * a white icon, otherwise the chip fill and an ink-coloured icon. The label also serves as the
 * icon's content description.
 */
@Composable
fun CallControlBtn(
    icon: ImageVector,
    label: String,
    active: Boolean = false,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(60.dp),
            shape = CircleShape,
            color = if (active) primary else SatasColors.chip
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = label,
                    tint = if (active) Color.White else SatasColors.ink)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = SatasColors.muted, fontSize = 12.sp)
    }
}

@Composable
fun DtmfPanel() {
    // chunked(3) splits the twelve keys into four rows: 1-3, 4-6, 7-9 and "*", "0", "#".
    val keys = listOf("1","2","3","4","5","6","7","8","9","*","0","#")
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        keys.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                row.forEach { digit ->
                    Surface(
                        onClick = { LinphoneManager.sendDtmf(digit[0]) },
                        modifier = Modifier.size(60.dp),
                        shape = CircleShape,
                        color = SatasColors.surface,
                        border = BorderStroke(1.dp, SatasColors.border)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(digit, color = SatasColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Normal)
                        }
                    }
                }
            }
        }
    }
}
