/*
 * Long-press handler for the 0 key: it plays a long-press haptic, then updates the shared dial
 * string and appends a plain 0 whenever the string already has characters.
 */
package ke.co.satas.call.screens

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState

internal class ZeroKeyLongPressAction(
    private val view: View,
    private val dialString: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // On an empty dial string a long press on 0 enters "+"
        if (dialString.value.isEmpty()) dialString.value = "+" else dialString.value = dialString.value + "0"
    }
}
