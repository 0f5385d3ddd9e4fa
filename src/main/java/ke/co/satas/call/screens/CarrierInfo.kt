/*
 * Holds a carrier's display name, per-minute KES rate and brand colour.
 */
package ke.co.satas.call.screens

import androidx.compose.ui.graphics.Color

data class CarrierInfo(val displayName: String, val ratePerMinKes: Double, val brandColor: Color)
