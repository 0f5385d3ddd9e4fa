/*
 * Click handler for one dial key: it plays a keyboard-tap haptic, then appends the key to the
 * shared dial string, which builds up in press order.
 */
package ke.co.satas.call.screens

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState

internal class DialKeyClickAction(
    private val view: View,
    private val key: String,
    private val dialString: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        dialString.value = dialString.value + key
    }
}
