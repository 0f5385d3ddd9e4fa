package ke.co.satas.call.screens

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.CallForwardingRequest

// Saves the call-forwarding settings; the dialog closes only when no error was recorded.
class ProfileScreenSaveCallForwarding(
    private val context: Context,
    private val cfLoading: MutableState<Boolean>,
    private val cfEnabled: MutableState<Boolean>,
    private val cfNumber: MutableState<String>,
    private val cfError: MutableState<String>,
    private val showCfDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        setCfLoading(cfLoading, true)
        // A retry starts clean, so only this attempt's error can keep the dialog open.
        setCfError(cfError, "")
        try {
            val api = ApiClient.get(context)
            val resp = api.setCallForwarding(CallForwardingRequest(cfEnabled.value, cfNumber.value))
            // HTTP errors come back as a Response, not an exception.
            if (!resp.isSuccessful) setCfError(cfError, "Could not save: HTTP ${resp.code()}")
        } catch (e: Exception) {
            Log.w("ProfileScreen", "setCallForwarding failed", e)
            // A null exception message falls back to "unknown error", so a recorded error is never
            // empty.
            setCfError(cfError, "Could not save: ${e.message ?: "unknown error"}")
        }
        // Reached after success and after a caught Exception, clearing the loading state either
        // way.
        setCfLoading(cfLoading, false)
        // Any text in cfError keeps the dialog open.
        if (cfError.value.length == 0) setShowCfDialog(showCfDialog, false)
    }
}
