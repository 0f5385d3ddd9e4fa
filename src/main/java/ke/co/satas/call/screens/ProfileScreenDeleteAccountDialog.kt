package ke.co.satas.call.screens

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileScreenDeleteAccountDialog(
    private val scope: CoroutineScope,
    private val showDeleteDialog: MutableState<Boolean>,
    private val context: Context,
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // Hides the dialog before the request starts, so the dialog never waits on the network.
        setShowDeleteDialog(showDeleteDialog, false)
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ApiClient.get(context).deleteAccount() }
            } catch (e: Throwable) {
                Log.w("ProfileScreen", "deleteAccount API failed: ${e.message}")
            }
            DataStoreManager(context).clearAll()
            ApiClient.authToken = null
            withContext(Dispatchers.Main) { LinphoneManager.signOut() }
            // popUpTo(0) inclusive empties the whole back stack, so Back cannot return to
            // signed-in screens.
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
}
