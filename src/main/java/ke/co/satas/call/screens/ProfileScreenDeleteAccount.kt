/*
 * Deletes the signed-in user's account when invoked as a plain click callback. It closes the
 * confirm dialog, then sends the delete request on the IO dispatcher. A successful response clears
 * stored data, drops the in-memory auth token, signs the SIP stack out on the main thread and
 * opens login. A failed response or a thrown error only shows a toast.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileScreenDeleteAccount(
    private val scope: CoroutineScope,
    private val showDeleteDialog: MutableState<Boolean>,
    private val context: Context,
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // Hides the dialog before the request starts, so the dialog never waits on the network.
        setShowDeleteDialog(showDeleteDialog, false)
        scope.launch {
            // Only a delete the server confirms signs out; otherwise the session and data stay.
            val deleted = try {
                // isSuccessful is true only for a 2xx code, so a 4xx or 5xx answer counts as a
                // failed delete just like a thrown error.
                withContext(Dispatchers.IO) { ApiClient.get(context).deleteAccount() }.isSuccessful
            } catch (e: Throwable) {
                Log.w("ProfileScreen", "deleteAccount API failed: ${e.message}")
                false
            }
            if (!deleted) {
                Toast.makeText(context, "Could not delete your account. Try again.", Toast.LENGTH_LONG).show()
                return@launch
            }
            // Local data is cleared before sign-out and navigation, so the login screen never sees
            // the deleted user's session.
            DataStoreManager(context).clearAll()
            ApiClient.authToken = null
            withContext(Dispatchers.Main) { LinphoneManager.signOut() }
            // popUpTo(0) inclusive empties the whole back stack, so Back cannot return to
            // signed-in screens.
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
}
