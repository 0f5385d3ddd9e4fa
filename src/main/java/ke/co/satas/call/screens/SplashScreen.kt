package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.SatasApp
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.ui.theme.BrandMark
import ke.co.satas.call.ui.theme.SatasColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@Composable
fun SplashScreen(navController: NavController) {
    val context: Context = LocalContext.current

    // Keyed on Unit, so it runs once while splash stays in composition. Each navigate pops splash
    // inclusively, so Back cannot return here and re-run it.
    LaunchedEffect(Unit) {
        delay(800) // brief brand pause

        // Load any saved crash on IO so we don't block the UI thread
        val crashLog = withContext(Dispatchers.IO) { SatasApp.getLastCrash(context) }

        // first() reads the current stored value once. Null means no saved session.
        val token = withContext(Dispatchers.IO) { DataStoreManager(context).token.first() }

        // A launch for a ringing call or an open_route may have left splash while it is still
        // composed (its exit transition): the screen opened then stays on top.
        if (navController.currentDestination?.route != "splash") return@LaunchedEffect

        // A recorded crash takes priority over a saved token, so the user lands on login and the
        // token is never handed to ApiClient.
        if (crashLog != null) {
            // A crash was recorded — go straight to login
            navController.navigate("login") { popUpTo("splash") { inclusive = true } }
        } else if (token != null) {
            // Set before navigating so requests made by the main screen already carry the token.
            ApiClient.authToken = token
            navController.navigate("main") { popUpTo("splash") { inclusive = true } }
        } else {
            navController.navigate("login") { popUpTo("splash") { inclusive = true } }
        }
    }

    Box(Modifier.fillMaxSize().background(SatasColors.background), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            BrandMark(size = 64.dp)
            Spacer(Modifier.height(16.dp))
            Text("Satas Call", color = SatasColors.ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Text("Affordable calls to and from Kenya", color = SatasColors.muted, fontSize = 14.sp)
        }
    }
}
