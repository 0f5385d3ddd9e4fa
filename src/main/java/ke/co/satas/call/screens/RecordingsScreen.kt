/*
 * Lists the user's call recordings from the API, streams one at a time through a single shared
 * MediaPlayer, and deletes entries optimistically. RecordingsScreen owns the list, the loading
 * flag, the playing id and the player. It hands these to togglePlay and deleteRec, which change
 * them from coroutines in the screen's scope. RecordingCard holds no state and only reports taps
 * upward, while formatRecDate turns each ISO timestamp into a short local date and time.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import ke.co.satas.call.data.Recording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<Recording>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Kept as a MutableState object rather than a delegated var so togglePlay and the player's
    // callbacks can write it. It holds the id only once playback has started, so a card keeps its
    // Play icon while its stream is still preparing.
    val playingId = remember { mutableStateOf<Long?>(null) }
    // One player serves every recording. togglePlay resets it before each new source, so it only
    // ever holds one data source at a time.
    val player = remember { MediaPlayer() }

    // stop throws IllegalStateException when the player is idle or was never prepared, so it is
    // guarded; release then frees the native player when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            try { player.stop() } catch (_: Throwable) {}
            player.release()
        }
    }

    // Runs once per composition. runCatching absorbs network and parsing errors, so loading always
    // ends up false. A failure, a non-2xx status or a null body leaves the list empty, and the
    // empty-state message is shown instead of the spinner.
    LaunchedEffect(Unit) {
        runCatching {
            val resp = withContext(Dispatchers.IO) { ApiClient.get(context).getRecordings() }
            val body = resp.body()
            if (resp.isSuccessful && body != null) list = body.data
        }
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Call Recordings") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when {
                // The spinner shows only while nothing has loaded yet. After loading ends, an
                // empty list falls through to the empty-state branch.
                loading && list.isEmpty() ->
                    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                    }
                list.isEmpty() ->
                    Column(
                        Modifier.fillMaxSize().padding(32.dp),
                        Arrangement.Center,
                        Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Filled.GraphicEq, contentDescription = null, Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.outline
                        )
                        Spacer(Modifier.height(16.dp))
                        Text("No recordings yet", color = MaterialTheme.colorScheme.outline)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Toggle on \"Record outbound calls\" in Profile, then " +
                                    "place a call.",
                            color = MaterialTheme.colorScheme.outline,
                            fontSize = 12.sp
                        )
                    }
                else ->
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying by id lets a card vanish on delete, or come back after a failed
                        // delete, without the other rows being rebuilt under the wrong item.
                        items(list, key = { it.id }) { rec ->
                            RecordingCard(
                                rec = rec,
                                playing = playingId.value == rec.id,
                                onPlayToggle = { togglePlay(player, scope, playingId, context, rec) },
                                onDelete = { deleteRec(scope, { list }, { list = it }, context, rec) }
                            )
                        }
                    }
            }
        }
    }
}

// Tapping the recording that is playing stops it; any other one is streamed from the server.
private fun togglePlay(
    player: MediaPlayer,
    scope: CoroutineScope,
    playingId: MutableState<Long?>,
    context: Context,
    rec: Recording
) {
    // A tap on the card that is playing stops playback. reset returns the player to its idle
    // state, so the next setDataSource call is allowed.
    if (playingId.value == rec.id) {
        runCatching { player.stop() }
        runCatching { player.reset() }
        playingId.value = null
        return
    }
    // For a different card, any current playback is stopped and reset first. If the previous track
    // had not finished, its card then drops back to Play when playingId is overwritten on prepare.
    scope.launch {
        runCatching { player.stop() }
        runCatching { player.reset() }
        runCatching {
            val token = ApiClient.authToken
            // trimEnd keeps the path to a single slash. For recording 42, a base ending in "/"
            // gives base + "user/recordings/42/audio".
            val url = "${ApiClient.BASE_URL.trimEnd('/')}/user/recordings/${rec.id}/audio"
            val headers = mapOf("Authorization" to "Bearer $token")
            // Only the API 14+ overload can carry the Authorization header. The older path
            // requests the URL with no token.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                player.setDataSource(context, Uri.parse(url), headers)
            } else {
                player.setDataSource(url)
            }
            player.setOnCompletionListener { playingId.value = null }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. Either way, the card's icon goes back to Play.
            player.setOnErrorListener { _, _, _ -> playingId.value = null; true }
            player.prepareAsync()
            // Preparation runs in the background. Start happens here, and only then is the card
            // marked as playing.
            player.setOnPreparedListener {
                it.start()
                playingId.value = rec.id
            }
        }.onFailure { playingId.value = null }
    }
}

/**
 * The list is passed as a getter and a setter rather than a value. That way the restore step reads
 * the list as it stands after the network call, including any other deletions made in the
 * meantime.
 */
private fun deleteRec(
    scope: CoroutineScope,
    curr: () -> List<Recording>,
    setter: (List<Recording>) -> Unit,
    context: Context,
    rec: Recording
) {
    // The card is removed at once. A failed or refused server delete puts it back, newest first
    // like the server's list; a 404 means it is gone already.
    setter(curr().filterNot { it.id == rec.id })
    // The blocking network call runs on IO. The state write below switches back to Main.
    scope.launch(Dispatchers.IO) {
        val deleted = runCatching {
            ApiClient.get(context).deleteRecording(rec.id).let { it.isSuccessful || it.code() == 404 }
        }.getOrDefault(false)
        // Sorting by createdAt, newest first, puts the card back in its place. With C(15:00) and
        // A(13:00) left, a failed delete of B(14:00) gives C, B, A. ISO strings in the same format
        // sort the same as their times, and a null createdAt sorts last.
        if (!deleted) withContext(Dispatchers.Main) { setter((curr() + rec).sortedByDescending { it.createdAt }) }
    }
}

@Composable
private fun RecordingCard(
    rec: Recording,
    playing: Boolean,
    onPlayToggle: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Box(Modifier.background(Color.Transparent).fillMaxWidth()) {
            Row(Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPlayToggle) {
                    Icon(
                        if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "Stop playback" else "Play recording"
                    )
                }
                Column(Modifier.weight(1f)) {
                    // The title falls back from destination to callerId, and then to "Unknown"
                    // when both are null.
                    Text(
                        rec.destination ?: rec.callerId ?: "Unknown",
                        fontWeight = FontWeight.Medium, fontSize = 15.sp
                    )
                    // A null createdAt is passed as an empty string. That fails to parse and comes
                    // back empty, so the line shows only the duration and the separator.
                    Text(
                        "${rec.durationSec}s · ${formatRecDate(rec.createdAt ?: "")}",
                        color = MaterialTheme.colorScheme.outline, fontSize = 12.sp
                    )
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete",
                        tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * The text is parsed as a UTC instant and shown in the device's time zone as day, short month name
 * and 24-hour time. Any string Instant.parse rejects is returned unchanged, so a malformed
 * timestamp shows as raw text rather than throwing.
 */
private fun formatRecDate(iso: String): String = runCatching {
    val inst = Instant.parse(iso)
    val zdt = inst.atZone(ZoneId.systemDefault())
    DateTimeFormatter.ofPattern("d MMM, HH:mm").format(zdt)
}.getOrDefault(iso)
