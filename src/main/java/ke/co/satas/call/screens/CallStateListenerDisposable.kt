/*
 * Unregisters the given call state handler from LinphoneManager when the owning Compose effect is
 * disposed.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.DisposableEffectResult
import ke.co.satas.call.LinphoneManager

class CallStateListenerDisposable(private val handler: (String, String) -> Unit) : DisposableEffectResult {
  override fun dispose() {
    LinphoneManager.removeCallStateListener(handler)
  }
}
