/*
 * Builds a callback that takes a chosen number, stores it in the shared prefilled-number state,
 * and then switches the selected tab to 0, the keypad.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun prefilledNumberSelected(
    prefilledNumber: MutableState<String>,
    selectedTab: MutableIntState,
): (String) -> Unit =
        { number ->
            setPrefilledNumber(prefilledNumber, number)
            setSelectedTab(selectedTab, 0)
        }

internal fun setPrefilledNumber(s: MutableState<String>, v: String) { s.value = v }
