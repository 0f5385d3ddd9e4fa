/*
 * Asks the server to turn call recording off, and only after a successful response mirrors that in
 * the given state.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.RecordingToggleBody

internal suspend fun disableRecordingOnServer(context: Context, recordingEnabled: MutableState<Boolean>) {
    // Any failure is ignored; the local state only changes on a successful response.
    runCatching {
        // The network call runs on the IO dispatcher, and the state write below happens back on
        // the caller's context.
        val resp = withContext(Dispatchers.IO) {
            ApiClient.get(context).toggleRecording(
                RecordingToggleBody(false),
            )
        }
        if (resp.isSuccessful) {
            recordingEnabled.value = false
        }
    }
}
