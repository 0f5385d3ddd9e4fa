package ke.co.satas.call.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import ke.co.satas.call.data.AnnouncementsRepository
import ke.co.satas.call.data.VoicemailsRepository

@Composable
internal fun RowScope.TopBarActionsContent(navController: NavController) {
    val context = LocalContext.current
    val announcements by AnnouncementsRepository.state.collectAsState()
    val voicemails by VoicemailsRepository.state.collectAsState()
    // Runs once when the top bar enters composition.
    LaunchedEffect(Unit) { loadOnStart(context) }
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
                onClick = onCallIconClick(navController),
                content = announcementsButtonIcon,
            )
        },
    )
}
