/*
 * When its Compose effect is disposed, clears the keep-screen-on flag and calls showOverLockScreen
 * with false; a null activity makes the flag step do nothing.
 */
package ke.co.satas.call.screens

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import ke.co.satas.call.ui.theme.showOverLockScreen

class CallWindowDisposable(private val activity: ComponentActivity?) : DisposableEffectResult {
  override fun dispose() {
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    showOverLockScreen(activity, false)
  }
}
