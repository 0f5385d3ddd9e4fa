/*
 * Starts a mailto: ACTION_SENDTO intent with a preset subject, and shows a toast if no app handles
 * it.
 */
package ke.co.satas.call.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

class ProfileScreenSendSupportEmail(
    private val context: Context,
    private val showHelpDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(
            Intent.ACTION_SENDTO,
            Uri.parse("mailto:support@helpdesk.example?subject=Satas Call Support")
        )
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "No email app found", Toast.LENGTH_SHORT).show()
        }
        // This sits outside the try, so the help dialog closes even when no email app was found.
        setShowHelpDialog(showHelpDialog, false)
    }
}
