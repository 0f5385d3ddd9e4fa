/*
 * Closes the recording dialog by setting its shared visibility flag to false.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.MutableState

internal class ProfileRecordingDialogDismiss(
    private val showRecordingDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRecordingDialog.value = false
    }
}
