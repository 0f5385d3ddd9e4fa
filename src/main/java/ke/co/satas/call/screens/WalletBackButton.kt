/*
 * Shows a back-arrow icon button that pops the top destination off the navigation back stack when
 * tapped.
 */
package ke.co.satas.call.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun WalletBackButton(
    navController: NavController
) {
    IconButton(onClick = { navController.popBackStack() }) {
        // The auto-mirrored arrow flips in right-to-left layouts, and the content description
        // gives screen readers a label.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
}
