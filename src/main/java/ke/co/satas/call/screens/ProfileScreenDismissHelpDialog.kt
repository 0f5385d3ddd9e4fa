/*
 * Callback object that, when invoked, sets the shared help-dialog flag to false.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.MutableState

class ProfileScreenDismissHelpDialog(
    private val showHelpDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowHelpDialog(showHelpDialog, false)
    }
}
