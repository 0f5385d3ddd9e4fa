package ke.co.satas.call.screens

import androidx.navigation.PopUpToBuilder

// ── OTP screen ────────────────────────────────────────────────────────────────
val otpPopUpToInclusive: PopUpToBuilder.() -> Unit = {
    this.inclusive = true
}
