/*
 * Callback object that sets the shared call-forwarding dialog flag to true.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.MutableState

class ProfileScreenCfDialogOpen(
    private val showCfDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowCfDialog(showCfDialog, true)
    }
}
