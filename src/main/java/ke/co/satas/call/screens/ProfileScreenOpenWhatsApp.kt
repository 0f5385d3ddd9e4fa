/*
 * Opens a wa.me link through an ACTION_VIEW intent, then clears the help-dialog flag.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

class ProfileScreenOpenWhatsApp(
    private val context: Context,
    private val showHelpDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://wa.me/254700000000")
        )
        context.startActivity(intent)
        // Reached only if startActivity returns without throwing.
        setShowHelpDialog(showHelpDialog, false)
    }
}
