/*
 * Shares a plain-text invitation and link through the system app chooser.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.content.Intent

class ProfileScreenShareApp(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Try Satas Call – make affordable calls from your phone!\nhttps://calls.example")
        }
        // createChooser wraps the send intent so the user picks the target app each time.
        context.startActivity(Intent.createChooser(shareIntent, "Share Satas Call"))
    }
}
