/*
 * Callback object that, when invoked, sets the shared delete-dialog visibility flag to false.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.MutableState

class ProfileScreenDismissDeleteDialog(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowDeleteDialog(showDeleteDialog, false)
    }
}
