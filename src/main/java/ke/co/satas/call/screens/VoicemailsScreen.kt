/*
 * Shows the user's voicemails as cards built from VoicemailsRepository's state, each with a
 * play/stop button and a delete button. On entry the screen loads the local cache, then fetches
 * the server list and replaces the cache with it. The loading flag clears once that attempt ends,
 * whether it succeeded or not. One MediaPlayer per screen is shared by every row, and playingId
 * records which voicemail is playing so only that card shows the stop icon. Playback streams audio
 * from the server with a bearer token and marks an unread voicemail read once it starts; deletes
 * are applied locally first and rolled back if the server call fails.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.VoicemailsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoicemailsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomposes whenever the repository state changes, so markRead, remove and replaceAll calls
    // made from callbacks show up here without further wiring.
    val list by VoicemailsRepository.state.collectAsState()
    val loading = remember { mutableStateOf(true) }
    // Null means nothing is playing. It is set only once the player is prepared, so no card shows
    // the stop icon while audio is still buffering.
    val playingId = remember { mutableStateOf<Long?>(null) }
    // remember keeps this single player across recompositions until onDispose releases it.
    val player = remember { MediaPlayer() }

    // Leaving the screen halts any playback and frees the player. Errors are swallowed because stop
    // throws when the player was never prepared.
    DisposableEffect(Unit) { onDispose { try { player.stop(); player.reset() } catch (_: Throwable) {}; player.release() } }

    // Show the cached list first, then refresh it from the server
    LaunchedEffect(Unit) {
        VoicemailsRepository.load(context)
        try {
            val resp = withContext(Dispatchers.IO) { ApiClient.get(context).getVoicemails() }
            // A refused or bodiless response leaves the cached list on screen, and thrown network
            // errors are swallowed the same way.
            if (resp.isSuccessful) resp.body()?.let { VoicemailsRepository.replaceAll(context, it.data) }
        } catch (_: Throwable) {}
        // Reached on success and failure alike, so the loading state ends even when offline.
        loading.value = false
    }

    // Every row's toggle and delete act on the same player, playingId and coroutine scope.
    CachedListScreen(navController, "Voicemails", loading.value, list, { it.id }, Icons.Filled.Email, "No voicemails") { vm ->
        VoicemailCard(
            vm = vm,
            playing = playingId.value == vm.id,
            onPlayToggle = { togglePlay(player, scope, playingId, context, vm) },
            onDelete = { deleteVm(context, scope, vm) },
        )
    }
}

/**
 * Tapping the row that is playing stops it. Tapping any other row stops the current audio and
 * streams the new one. For example, with 5 playing, tapping 7 stops 5 and starts 7; tapping 7
 * again stops it.
 */
private fun togglePlay(
    player: MediaPlayer,
    scope: CoroutineScope,
    playingId: MutableState<Long?>,
    context: Context,
    vm: ke.co.satas.call.data.Voicemail,
) {
    if (playingId.value == vm.id) {
        // stop can throw in some player states; reset returns the player to idle either way.
        try { player.stop() } catch (_: Throwable) {}
        try { player.reset() } catch (_: Throwable) {}
        playingId.value = null
        return
    }

    scope.launch {
        try { player.stop() } catch (_: Throwable) {}
        // setDataSource is only accepted in the idle state, so the player must be reset before
        // each new stream.
        try { player.reset() } catch (_: Throwable) {}
        try {
            val token = ApiClient.authToken
            val baseUrl = ApiClient.BASE_URL.trimEnd('/')
            // Trimming the base's trailing slash keeps the path to a single separator, ending in
            // /user/voicemails/42/audio for id 42.
            val streamUrl = "$baseUrl/user/voicemails/${vm.id}/audio"
            val headers = mapOf("Authorization" to "Bearer $token")

            // Only this branch sends the Authorization header; MediaPlayer takes headers from API 14
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                player.setDataSource(context, Uri.parse(streamUrl), headers)
            } else {
                player.setDataSource(streamUrl)
            }
            player.setOnCompletionListener { playingId.value = null }
            // Returning true marks the error as handled, which keeps the completion listener from
            // also firing.
            player.setOnErrorListener { _, _, _ -> playingId.value = null; true }
            player.prepareAsync()
            // Runs once buffering ends: playback starts, and only then does this card switch to
            // the stop icon.
            player.setOnPreparedListener {
                it.start()
                playingId.value = vm.id
                // The local mark clears the bold unread styling at once. A failed server call is
                // ignored and not undone.
                if (!vm.isRead) {
                    VoicemailsRepository.markRead(context, vm.id)
                    scope.launch(Dispatchers.IO) {
                        try { ApiClient.get(context).markVoicemailRead(vm.id) } catch (_: Throwable) {}
                    }
                }
            }
        } catch (_: Throwable) {
            // Any failure while setting up the stream leaves every card showing the play icon.
            playingId.value = null
        }
    }
}

/**
 * The row is removed locally before the server call. If that call fails or is refused, the
 * voicemail is put back, newest first like the server's list; a 404 means it is gone already.
 */
private fun deleteVm(context: Context, scope: CoroutineScope, vm: ke.co.satas.call.data.Voicemail) {
    VoicemailsRepository.remove(context, vm.id)
    scope.launch(Dispatchers.IO) {
        val deleted = try {
            ApiClient.get(context).deleteVoicemail(vm.id).let { it.isSuccessful || it.code() == 404 }
        } catch (_: Throwable) { false }
        // Rebuilds the list from the current cache plus this voicemail, sorted by the createdAt
        // string in descending order; voicemails with a null createdAt land last.
        if (!deleted) VoicemailsRepository.replaceAll(context, (VoicemailsRepository.load(context) + vm).sortedByDescending { it.createdAt })
    }
}

@Composable
private fun VoicemailCard(
    vm: ke.co.satas.call.data.Voicemail,
    playing: Boolean,
    onPlayToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    // Unread rows get a 35% primaryContainer tint; read rows stay transparent so the card surface
    // shows through.
    val bgColor = if (!vm.isRead) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
    } else Color.Transparent

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Box(modifier = Modifier.background(bgColor).fillMaxWidth()) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPlayToggle) {
                    Icon(
                        imageVector = if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "Stop playback" else "Play voicemail",
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        vm.callerId ?: "Unknown",
                        fontWeight = if (vm.isRead) FontWeight.Normal else FontWeight.Bold,
                        fontSize = 15.sp,
                    )
                    Text(
                        "${vm.durationSec}s · ${formatDateLite(vm.createdAt ?: "")}",
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = 12.sp,
                    )
                }
                IconButton(onClick = onDelete) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = "Delete voicemail",
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/**
 * Parses an ISO instant, converts it to the device's time zone and formats it as day, short month
 * and 24-hour time. Any input that Instant.parse rejects is returned unchanged.
 */
internal fun formatDateLite(iso: String): String {
    return try {
        Instant.parse(iso)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM, HH:mm"))
    } catch (_: Throwable) { iso }
}
