/*
 * Shows cached announcements through CachedListScreen, refreshes them from the server once each
 * time the screen enters composition, and marks a row read when it is opened. The screen keeps no
 * copy of the list. load, replaceAll and markRead each publish a new list into
 * AnnouncementsRepository.state, and collectAsState recomposes the cards.
 */
package ke.co.satas.call.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.data.Announcement
import ke.co.satas.call.data.AnnouncementsRepository
import ke.co.satas.call.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnouncementsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val list by AnnouncementsRepository.state.collectAsState()
    // Starts true so CachedListScreen can show its spinner while the cache is still empty.
    val loading = remember { mutableStateOf(true) }

    // Cached rows (including pushed ones) show first, then the server list is merged in, keeping
    // the local read flags and the pushed rows it lacks. A failed refresh leaves the cache as it is.
    LaunchedEffect(Unit) {
        // Loading before the request lets cached rows draw while the network call is in flight.
        AnnouncementsRepository.load(context)
        try {
            val resp = withContext(Dispatchers.IO) { ApiClient.get(context).getAnnouncements() }
            // A non-2xx reply or an empty body leaves the cache untouched; only data is used, not
            // the total or unread counts.
            if (resp.isSuccessful) resp.body()?.let { AnnouncementsRepository.replaceAll(context, it.data) }
        } catch (_: Throwable) {}
        // Runs after success or any failure, so the empty message can replace the spinner.
        loading.value = false
    }

    // Rows are keyed by announcement id, which must therefore be unique within the list.
    CachedListScreen(navController, "Announcements", loading.value, list, { it.id }, Icons.Filled.Notifications, "No announcements") { a ->
        AnnouncementCard(a = a, onOpen = { markAnnRead(context, scope, a) })
    }
}

/** Marked read locally at once; the server update is best-effort. */
private fun markAnnRead(context: Context, scope: CoroutineScope, a: Announcement) {
    // Already-read rows return early, so reopening one sends no second request.
    if (a.read) return
    AnnouncementsRepository.markRead(context, a.id)
    // The launch uses the screen's remembered scope, so leaving the screen cancels a request still
    // running; the local read flag stays either way.
    scope.launch(Dispatchers.IO) {
        try { ApiClient.get(context).markAnnouncementRead(a.id) } catch (_: Throwable) {}
    }
}

@Composable
private fun AnnouncementCard(a: Announcement, onOpen: () -> Unit) {
    // Unread rows get the same translucent tint as unread voicemails.
    val bgColor = if (!a.read) {
        // Unread rows are tinted with the primary container colour at 35 percent opacity; read
        // rows stay transparent.
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
    } else Color.Transparent

    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.background(bgColor).fillMaxWidth().padding(12.dp)) {
            Text(a.title, fontWeight = if (a.read) FontWeight.Normal else FontWeight.Bold, fontSize = 15.sp)
            Text(a.body, fontSize = 13.sp)
            Text(formatDateLite(a.sentAt ?: ""), color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
        }
    }
}
