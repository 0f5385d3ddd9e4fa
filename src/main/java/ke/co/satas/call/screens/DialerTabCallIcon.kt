/*
 * Shows the call button's content, which is a white 28dp spinner while isLoadingState is true
 * (DialerTabCallAction sets it during its balance check) and a white 30dp call icon otherwise.
 */
package ke.co.satas.call.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun DialerTabCallIcon(isLoadingState: MutableState<Boolean>) {
    // Reading the state through the delegate subscribes this composable to it, so it recomposes
    // whenever the flag flips.
    val isLoading by isLoadingState
    if (isLoading) {
        CircularProgressIndicator(
            modifier    = Modifier.size(28.dp),
            color       = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            Icons.Filled.Call,
            contentDescription = "Call",
            modifier           = Modifier.size(30.dp),
            tint               = Color.White,
        )
    }
}
