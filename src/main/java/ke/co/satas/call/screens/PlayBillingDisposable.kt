/*
 * Closes the given PlayBilling when the Compose effect that returned this object is disposed.
 */
package ke.co.satas.call.screens

import androidx.compose.runtime.DisposableEffectResult
import ke.co.satas.call.data.PlayBilling

class PlayBillingDisposable(
    private val billing: PlayBilling
) : DisposableEffectResult {
    override fun dispose() {
        billing.close()
    }
}
