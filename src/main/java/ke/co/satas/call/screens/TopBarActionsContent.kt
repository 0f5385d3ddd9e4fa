/*
 * Shows the voicemail and announcement buttons in the top bar, each with a badge for its unread
 * count. Both repositories' state flows are collected, so the counts are worked out again whenever
 * either list changes. When the bar first enters composition, both stores are loaded on the IO
 * dispatcher. A tap navigates with the given NavController to the "voicemails" or "announcements"
 * route.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Voicemail
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import ke.co.satas.call.data.AnnouncementsRepository
import ke.co.satas.call.data.VoicemailsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun RowScope.TopBarActionsContent(navController: NavController) {
    val context = LocalContext.current
    // collectAsState recomposes this function each time the repository emits a new list.
    val announcements by AnnouncementsRepository.state.collectAsState()
    val voicemails by VoicemailsRepository.state.collectAsState()
    // Runs once when the top bar enters composition.
    LaunchedEffect(Unit) { loadOnStart(context) }
    // Counts the items not yet marked read. For example, three announcements with one read give 2.
    val unreadAnn = announcements.count { !it.read }
    val unreadVm = voicemails.count { !it.isRead }
    BadgedBox(
        badge = { voicemailBadge(unreadVm) },
        content = { voicemailIcon(navController) },
    )
    BadgedBox(
        badge = { announcementBadge(unreadAnn) },
        content = {
            IconButton(
                onClick = onAnnouncementsClick(navController),
                content = announcementsButtonIcon,
            )
        },
    )
}

// Primes both caches from disk, so the badges show the stored unread counts.
internal suspend fun loadOnStart(context: Context) {
    // Loads voicemails first, then announcements. The caller suspends until both have finished.
    withContext(Dispatchers.IO) {
        VoicemailsRepository.load(context)
        AnnouncementsRepository.load(context)
    }
}

// Unread count; nothing is drawn at zero.
@Composable
internal fun voicemailBadge(count: Int) {
    if (count > 0) Badge { Text("$count") }
}

@Composable
internal fun announcementBadge(count: Int) = voicemailBadge(count)

@Composable
internal fun voicemailIcon(navController: NavController) {
    // The route string must match a destination registered in the navigation graph.
    IconButton(onClick = { navController.navigate("voicemails") }) {
        Icon(Icons.Filled.Voicemail, contentDescription = "Voicemails")
    }
}

/**
 * Returns a new lambda on every call, so each recomposition hands IconButton a fresh onClick.
 */
internal fun onAnnouncementsClick(navController: NavController): () -> Unit = { navController.navigate("announcements") }

internal val announcementsButtonIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Notifications, contentDescription = "Announcements")
}
