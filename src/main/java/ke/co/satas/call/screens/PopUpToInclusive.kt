/*
 * A popUpTo builder that also removes the target destination itself.
 */
package ke.co.satas.call.screens

import androidx.navigation.PopUpToBuilder

internal val PopUpToInclusive: PopUpToBuilder.() -> Unit = {
  this.inclusive = true
}
