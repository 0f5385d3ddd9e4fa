/*
 * Builds the profile and settings screen from remembered MutableState holders, filled first from
 * DataStoreManager and then from the API. Many handlers come from ProfileScreen… factory
 * functions. These take the holders and return a click lambda or composable content, so they write
 * into the same states the dialogs read. Each dialog is a plain if-block after the Scaffold,
 * driven by a boolean holder. Every network call is wrapped in runCatching, so a failure leaves
 * the current values showing. Sign-out runs its steps in a fixed order inside one coroutine.
 */
package ke.co.satas.call.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ke.co.satas.call.LinphoneManager
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.FcmTokenRequest
import ke.co.satas.call.data.RateRow
import ke.co.satas.call.data.RecordingToggleBody
import ke.co.satas.call.data.UserInfo
import ke.co.satas.call.data.kesPerUsd
import ke.co.satas.call.push.FcmService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Dialog state setters (used by the ProfileScreen… helpers) ─────────────────
internal fun setShowCfDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Like setShowCfDialog, these only assign the value; recomposition follows because composables
 * read these states.
 */
internal fun setShowDeleteDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowHelpDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setCfLoading(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setCfError(s: MutableState<String>, v: String) { s.value = v }

/**
 * Embedded as the fourth tab of MainScreen (no top bar of its own) or opened as the "profile"
 * route with a back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(navController: NavController, isEmbedded: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one DataStoreManager serves the whole time the screen stays in composition.
    val dataStore = remember { DataStoreManager(context) }

    // Null until the stored URI is read or a photo is picked.
    val photoUriStr = remember { mutableStateOf<String?>(null) }
    val editingName = remember { mutableStateOf(false) }
    val nameInput = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val did = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val balance = remember { mutableStateOf("") }
    // Read by the rates section and by the balance conversion.
    val userInfo = remember { mutableStateOf<UserInfo?>(null) }
    val rates = remember { mutableStateOf<List<RateRow>>(emptyList()) }
    // Starts at "auto" until the stored preference is read.
    val codec = remember { mutableStateOf("auto") }
    // Stays false until the server's recording flag is read.
    val recordingEnabled = remember { mutableStateOf(false) }
    // Kept separate from recordingEnabled, so the switch stays off while the confirmation dialog
    // is open.
    val showRecordingDialog = remember { mutableStateOf(false) }
    val showCfDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showHelpDialog = remember { mutableStateOf(false) }
    // The four call-forwarding holders are shared with ProfileScreenSaveCallForwarding and the
    // forwarding dialog.
    val cfEnabled = remember { mutableStateOf(false) }
    val cfNumber = remember { mutableStateOf("") }
    val cfLoading = remember { mutableStateOf(false) }
    val cfError = remember { mutableStateOf("") }

    // The picked URI is shown at once and kept in DataStore for the next visit.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            photoUriStr.value = uri.toString()
            // Saved in the composition scope; the displayed value does not wait for the write.
            scope.launch { dataStore.saveProfilePhotoUri(uri.toString()) }
        }
    }
    // Rebuilt on every recomposition, but it captures the same remembered holders each time.
    val saveCallForwarding = ProfileScreenSaveCallForwarding(context, cfLoading, cfEnabled, cfNumber, cfError, showCfDialog)

    // Stored values first, then the server's profile, rates and recording switch. A failed request
    // keeps what is already shown.
    LaunchedEffect(Unit) {
        // first() takes the current value of each flow and stops collecting.
        val stored = dataStore.userInfo.first()
        // Precedence: a saved display name, then the stored user's fullName, then an empty string.
        displayName.value = dataStore.displayName.first() ?: stored?.fullName ?: ""
        photoUriStr.value = dataStore.profilePhotoUri.first()
        codec.value = dataStore.codecPref.first()
        // An exception becomes null through getOrNull, and a non-2xx reply has a null body, so in
        // either case the stored user is used.
        val profile = runCatching { withContext(Dispatchers.IO) { ApiClient.get(context).getProfile().body() } }.getOrNull()
        val user = profile?.user ?: stored
        userInfo.value = user
        // Prefers the profile's did, then the user's.
        did.value = profile?.did ?: user?.did ?: ""
        phone.value = user?.phone ?: ""
        // Diaspora users see their balance in USD, like the dialer card.
        val kes = profile?.wallet?.amount ?: user?.walletBalance ?: 0.0
        // Example: a diaspora user with 1290 KES and no positive FX rate divides by the 129.0
        // fallback, giving "$10.00"; any other plan shows "KES 1290.00". In the diaspora branch
        // user is known to be non-null, so kesPerUsd is called on it.
        balance.value = if (user?.ratePlan == "diaspora") "$" + "%.2f".format(kes / user.kesPerUsd()) else "KES " + "%.2f".format(kes)
        // Only active rates are kept. Each runCatching is separate, so a failed rates call does
        // not stop the recording read below.
        runCatching { fetchRates(context).body()?.let { r -> rates.value = r.data.filter { it.active } } }
        runCatching {
            withContext(Dispatchers.IO) { ApiClient.get(context).getRecordings() }.body()?.let { recordingEnabled.value = it.recordingEnabled }
        }
    }

    // Each opening reloads the saved forwarding setting and clears an old error.
    LaunchedEffect(showCfDialog.value) {
        // The effect restarts whenever the flag changes and does nothing when the dialog closes.
        if (!showCfDialog.value) return@LaunchedEffect
        setCfError(cfError, "")
        runCatching {
            // On failure or an empty body the fields keep what they last held, including unsaved
            // edits from an earlier opening.
            withContext(Dispatchers.IO) { ApiClient.get(context).getCallForwarding() }.body()?.let {
                cfEnabled.value = it.enabled
                cfNumber.value = it.number
            }
        }
    }

    Scaffold(
        topBar = {
            if (!isEmbedded) TopAppBar(
                title = { Text("Profile") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        // MainScreen's own Scaffold already pads the embedded tab.
        contentWindowInsets = if (isEmbedded) WindowInsets(0) else ScaffoldDefaults.contentWindowInsets
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // The header card's helper receives the photo, name, did, phone and balance holders
            // together with the picker and the DataStoreManager.
            item {
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    // The helper returns a function that is invoked at once with the Card's
                    // ColumnScope as receiver; the initials fall back to "?" when the name yields
                    // none.
                    ProfileScreenColumnContent(
                        photoUriStr, photoPicker, avatarInitials(displayName.value).ifEmpty { "?" },
                        editingName, nameInput, scope, dataStore, displayName, did, phone, balance
                    )(this)
                }
            }
            // ProfileScreenCfDialogOpen receives the flag and returns the click handler.
            item { ProfileLink("Call forwarding", onClick = ProfileScreenCfDialogOpen(showCfDialog)) }
            item {
                // Codec values are the ones LinphoneManager.applyCodecPreference knows.
                Column(Modifier.padding(16.dp)) {
                    Text("Audio codec", fontWeight = FontWeight.Medium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A tap updates the chip at once, saves the choice in the background and
                        // applies it through LinphoneManager without waiting for the save.
                        listOf("auto" to "Auto", "g711" to "G.711", "g729" to "G.729").forEach { (value, label) ->
                            FilterChip(
                                selected = codec.value == value,
                                onClick = {
                                    codec.value = value
                                    scope.launch { dataStore.saveCodecPref(value) }
                                    LinphoneManager.applyCodecPreference(value)
                                },
                                label = { Text(label) }
                            )
                        }
                    }
                }
            }
            // recordingEnabled is changed only by server replies: disableRecordingOnServer
            // receives the holder, and the Enable dialog sets it.
            item {
                // Turning recording on asks for confirmation first; turning it off goes straight
                // to the server.
                ListItem(
                    headlineContent = { Text("Record outbound calls") },
                    trailingContent = {
                        Switch(checked = recordingEnabled.value, onCheckedChange = { on ->
                            if (on) showRecordingDialog.value = true
                            else scope.launch { disableRecordingOnServer(context, recordingEnabled) }
                        })
                    }
                )
            }
            // Route names must match those registered in the navigation graph; navigating to an
            // unknown route throws.
            item { ProfileLink("Wallet") { navController.navigate("wallet") } }
            item { ProfileLink("Billing history") { navController.navigate("billing_history") } }
            item { ProfileLink("Recordings") { navController.navigate("recordings") } }
            item { ProfileLink("Voicemails") { navController.navigate("voicemails") } }
            item { ProfileLink("Announcements") { navController.navigate("announcements") } }
            item { ProfileLink("Help & support") { setShowHelpDialog(showHelpDialog, true) } }
            item { ProfileLink("Share Satas Call", onClick = ProfileScreenShareApp(context)) }
            item {
                // The push token is dropped on the server while the session token still works;
                // then everything stored locally and the SIP account go.
                ProfileLink("Sign out") {
                    // The steps run in order in one coroutine. Unregistering needs the Bearer
                    // header, which ApiClient's interceptor takes from authToken, so it must come
                    // before authToken is cleared.
                    scope.launch {
                        // With no push token the call is skipped; a failed call is ignored, so
                        // sign-out still completes.
                        FcmService.fcmToken?.let { t ->
                            runCatching { withContext(Dispatchers.IO) { ApiClient.get(context).unregisterFcmToken(FcmTokenRequest(t)) } }
                        }
                        dataStore.clearAll()
                        // The cached ApiService stays; only the header is dropped from later
                        // requests.
                        ApiClient.authToken = null
                        LinphoneManager.signOut()
                        // ClearBackStackOptions pops up to id 0 inclusive, so login becomes the
                        // only entry and Back cannot return to the profile.
                        navController.navigate("login", ClearBackStackOptions)
                    }
                }
            }
            item { ProfileLink("Delete account", color = MaterialTheme.colorScheme.error) { setShowDeleteDialog(showDeleteDialog, true) } }
            item { Text("Rates", Modifier.padding(top = 16.dp, bottom = 4.dp), fontWeight = FontWeight.Bold) }
            // Returns a function invoked with this LazyListScope to add the rate rows after the
            // header; it receives the userInfo holder, not its value.
            ProfileRatesLazyContent(rates.value, userInfo)(this)
        }
    }

    // The dialogs sit outside the Scaffold and draw in their own windows over it.
    if (showCfDialog.value) {
        AlertDialog(
            onDismissRequest = { setShowCfDialog(showCfDialog, false) },
            title = { Text("Forward incoming calls") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Enabled", Modifier.weight(1f))
                        // Edits stay local until Save; Cancel closes the dialog without resetting
                        // them.
                        Switch(checked = cfEnabled.value, onCheckedChange = { cfEnabled.value = it })
                    }
                    OutlinedTextField(
                        value = cfNumber.value,
                        onValueChange = { cfNumber.value = it },
                        singleLine = true,
                        label = { Text("Forward to number") }
                    )
                    // Filled by the save helper and cleared each time the dialog opens.
                    if (cfError.value.isNotEmpty()) Text(cfError.value, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(enabled = !cfLoading.value, onClick = { scope.launch { saveCallForwarding() } }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { setShowCfDialog(showCfDialog, false) }) { Text("Cancel") } }
        )
    }

    if (showRecordingDialog.value) {
        // One dismiss handler serves the outside tap, Enable and Cancel.
        val dismiss = ProfileRecordingDialogDismiss(showRecordingDialog)
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Enable call recording?") },
            text = { Text("Your outbound calls will be recorded and listed under Recordings. Make sure the people you call agree to it.") },
            confirmButton = {
                TextButton(onClick = {
                    dismiss()
                    // The switch only turns on once the server accepts.
                    scope.launch {
                        runCatching {
                            val resp = withContext(Dispatchers.IO) { ApiClient.get(context).toggleRecording(RecordingToggleBody(true)) }
                            // Example: a 200 with recordingEnabled=false leaves the switch off,
                            // and a 200 with no body turns it on. A failure or a non-2xx reply
                            // changes nothing.
                            if (resp.isSuccessful) recordingEnabled.value = resp.body()?.recordingEnabled ?: true
                        }
                    }
                }) { Text("Enable") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } }
        )
    }

    // Outside taps and Close both use the handler from ProfileScreenDismissHelpDialog; the two
    // contact buttons get their own handlers.
    if (showHelpDialog.value) {
        AlertDialog(
            onDismissRequest = ProfileScreenDismissHelpDialog(showHelpDialog),
            title = { Text("Contact support") },
            text = {
                Column {
                    // Each contact handler receives the help dialog flag along with the context.
                    TextButton(onClick = ProfileScreenOpenWhatsApp(context, showHelpDialog)) { Text("WhatsApp") }
                    TextButton(onClick = ProfileScreenSendSupportEmail(context, showHelpDialog)) { Text("Email") }
                }
            },
            confirmButton = { TextButton(onClick = ProfileScreenDismissHelpDialog(showHelpDialog)) { Text("Close") } }
        )
    }

    // ProfileScreenDeleteAccount gets the scope, flag, context and navController, and its returned
    // handler runs on Delete.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = ProfileScreenDismissDeleteDialog(showDeleteDialog),
            title = { Text("Delete account?") },
            text = { Text("Your account, balance and history will be removed. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = ProfileScreenDeleteAccount(scope, showDeleteDialog, context, navController)) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = ProfileScreenDismissDeleteDialog(showDeleteDialog)) { Text("Cancel") } }
        )
    }
}

// One tappable row of the profile list.
@Composable
private fun ProfileLink(label: String, color: Color = Color.Unspecified, onClick: () -> Unit) {
    // Color.Unspecified lets Text fall back to its default colour; only Delete account passes the
    // error colour.
    ListItem(headlineContent = { Text(label, color = color) }, modifier = Modifier.clickable(onClick = onClick))
}
