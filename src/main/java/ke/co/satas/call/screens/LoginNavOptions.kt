/*
 * Navigation option that pops the back stack up to the "login" route.
 */
package ke.co.satas.call.screens

import androidx.navigation.NavOptionsBuilder

internal val LoginNavOptions: NavOptionsBuilder.() -> Unit = {
    popUpTo("login", PopUpToInclusive)
}
