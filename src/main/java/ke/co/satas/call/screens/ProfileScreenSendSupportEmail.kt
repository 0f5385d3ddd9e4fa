package ke.co.satas.call.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

class ProfileScreenSendSupportEmail(
    private val context: Context,
    private val showHelpDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // ACTION_SENDTO with a mailto URI limits handlers to email apps, prefilled with address
        // and subject.
        val intent = Intent(
            Intent.ACTION_SENDTO,
            Uri.parse("mailto:support@helpdesk.example?subject=Satas Call Support")
        )
        context.startActivity(intent)
        setShowHelpDialog(showHelpDialog, false)
    }
}
