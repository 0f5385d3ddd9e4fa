/*
 * Supplies the starting selected-tab state at index 0, the keypad, and creates a new state on
 * every call.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object SelectedTabInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(value = 0)
}
