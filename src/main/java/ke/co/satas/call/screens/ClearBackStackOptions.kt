/*
 * Navigation options that pop up to destination id 0, inclusively.
 */
package ke.co.satas.call.screens

import androidx.navigation.NavOptionsBuilder

internal val ClearBackStackOptions: NavOptionsBuilder.() -> Unit = {
  popUpTo(0, PopUpToInclusive)
}
