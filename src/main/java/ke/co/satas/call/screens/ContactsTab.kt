/*
 * Reads the device contacts on an IO thread the first time the tab enters composition, but only if
 * READ_CONTACTS is already granted. It lists them with avatar initials, name and number.
 * loadContacts fills the remembered state directly, so the list appears once it writes. A tap
 * passes the row's number, not the name, to onSelect.
 */
package ke.co.satas.call.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ke.co.satas.call.ui.theme.CallAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Device contacts, one row each; tapping a row hands its number to [onSelect].
 */
@Composable
fun ContactsTab(onSelect: (String) -> Unit) {
    val context  = LocalContext.current
    // Remembered without a key, so the list is kept across recompositions but reloaded when the
    // tab leaves and re-enters composition.
    val contacts = remember { mutableStateOf(emptyList<DeviceContact>()) }
    // As in the dialer, the permission is only checked here; without it the list stays empty.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            withContext(Dispatchers.IO) { loadContacts(context, contacts) }
        }
    }

    // Also true while contacts are still loading, so a missing permission, no contacts and an
    // unfinished load all show the same message.
    if (contacts.value.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No contacts", color = MaterialTheme.colorScheme.outline)
        }
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Items have no key, so rows are tracked by position.
        items(contacts.value) { contact ->
            Row(
                modifier          = Modifier.fillMaxWidth().clickable { onSelect(contact.number) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CallAvatar(avatarInitials(contact.name), size = 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Long names are cut to one line with an ellipsis; numbers are not limited.
                    Text(contact.name, fontWeight = FontWeight.Medium, fontSize = 16.sp,
                         maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(contact.number, fontSize = 13.sp, color = MaterialTheme.colorScheme.outline)
                }
            }
            // The inset is 68 dp = 16 dp row padding + 40 dp avatar + 12 dp spacer, so the divider
            // starts under the text column; the same inset applies on the right.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 68.dp),
                color    = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
            )
        }
    }
}
